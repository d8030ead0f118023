/*
 * Holds a word with its rhymes and passes it through an Android Parcel. writeToParcel writes the
 * word, then the list. The Parcel constructor reads them back in that same order, so both sides
 * must change together.
 */
package com.norrorio.swpad.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Rhymes implements Parcelable
{
	public String word;
	public ArrayList<String> rhymes = new ArrayList<String>();


	public Rhymes(){};

	public Rhymes(Parcel source)
	{
		word = source.readString();
		// The list read from the Parcel replaces the empty list the field starts with.
		rhymes = source.createStringArrayList();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(word);
		dest.writeStringList(rhymes);
	}

	public static final Parcelable.Creator<Rhymes> CREATOR = new Creator<Rhymes>(){

		@Override
		public Rhymes createFromParcel(Parcel source) {
			return new Rhymes(source);
		}

		@Override
		public Rhymes[] newArray(int size) {
			return new Rhymes[size];
		}
	};
}
