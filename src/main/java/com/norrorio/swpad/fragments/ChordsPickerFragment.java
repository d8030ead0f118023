/*
 * Builds its dialog in code from two NumberPickers whose values index the ROOTS and QUALITIES
 * arrays, and joins the two chosen entries into one chord name when Copy is pressed. The Cancel
 * button, Back and a tap outside the dialog all report a cancel to the host, which is held as
 * listener from onAttach until onDetach.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Dialog with two wheels, a root note and a chord quality, that hands the chosen chord name
 * (for example "C#m7") to the hosting activity. Every name it builds is one the song preview
 * shows as a chord. The host must implement OnChordsPickerListener.
 */
public class ChordsPickerFragment extends DialogFragment {
    /**
     * Sharps and flats are listed separately, so enharmonic names such as C# and Db are both
     * offered; the 18 roots give picker values 0 to 17.
     */
    private static final String[] ROOTS = {"C", "C#", "Db", "D", "D#", "Eb", "E", "F", "F#", "Gb", "G",
            "G#", "Ab", "A", "A#", "Bb", "B", "Cb"};
    // The first quality is the plain major chord, shown as "(none)".
    private static final String[] QUALITIES = {"", "m", "maj", "maj7", "m7", "7", "7sus4", "sus2", "sus4",
            "5", "dim", "aug", "9/13"};

    private OnChordsPickerListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is checked at attach time, so a host without the listener throws
            // ClassCastException naming that host.
            mListener = (OnChordsPickerListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChordsPickerListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker rootPicker = newPicker(ROOTS);
        // Only the copy gets the display label, so QUALITIES[0] stays empty and root C with
        // "(none)" yields just "C".
        String[] qualityNames = QUALITIES.clone();
        qualityNames[0] = "(none)";
        final NumberPicker qualityPicker = newPicker(qualityNames);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(rootPicker);
        layout.addView(qualityPicker);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Chords")
                .setView(layout)
                .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null once the host is detached, so a click after that is ignored.
                        if (mListener != null) {
                            // Picker values are array indexes: root 1 and quality 4 give "C#" +
                            // "m7" = "C#m7".
                            mListener.chordPickerFinishedWithChord(ROOTS[rootPicker.getValue()] + QUALITIES[qualityPicker.getValue()]);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.chordPickerCancelled();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back key or a tap outside the dialog.
        if (mListener != null) {
            mListener.chordPickerCancelled();
        }
    }

    private NumberPicker newPicker(String[] names) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        // Values run from 0 to length - 1, so each value is a valid index into names and into the
        // array of the same order it was built from.
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        // Choose by scrolling only; no keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    public interface OnChordsPickerListener {
        void chordPickerFinishedWithChord(String chord);

        void chordPickerCancelled();
    }
}
