/*
 * Holds two strings plus an attribution text and URL, which can be passed between Android
 * components as a Parcelable. The parcel constructor reads the four fields in the same order
 * writeToParcel writes them. TwoStringModelComparator orders items by the first string.
 */
package com.norrorio.swpad.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class TwoStringModel implements Parcelable{

    private String text1, text2;
    private String attributionText, attributionUrl;

    public TwoStringModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing either order alone
     * mixes up the values.
     */
    public TwoStringModel(Parcel in) {
        this.text1 = in.readString();
        this.text2 = in.readString();
        this.attributionText = in.readString();
        this.attributionUrl = in.readString();
    }

    public String getAttributionUrl() {
        return attributionUrl;
    }

    public void setAttributionUrl(String attributionUrl) {
        this.attributionUrl = attributionUrl;
    }

    public String getAttributionText() {
        return attributionText;
    }

    public void setAttributionText(String attributionText) {
        this.attributionText = attributionText;
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    /**
     * Compares text1 only, with case-sensitive String.compareTo, so "B" sorts before "a"; a null
     * text1 in either item is not handled.
     */
    public static class TwoStringModelComparator implements Comparator<TwoStringModel> {
        @Override
        public int compare(TwoStringModel t1, TwoStringModel t2) {
            return (t1.text1.compareTo(t2.text1));
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.text1);
        parcel.writeString(this.text2);
        parcel.writeString(this.attributionText);
        parcel.writeString(this.attributionUrl);
    }

    /**
     * Android uses this Parcelable CREATOR to rebuild objects, and arrays of them, from a parcel.
     */
    public static final Creator<TwoStringModel> CREATOR = new Creator<TwoStringModel>() {
        @Override
        public TwoStringModel createFromParcel(Parcel parcel) {
            return new TwoStringModel(parcel);
        }

        @Override
        public TwoStringModel[] newArray(int i) {
            // The new array holds nulls; the framework fills it.
            return new TwoStringModel[i];
        }
    };
}
