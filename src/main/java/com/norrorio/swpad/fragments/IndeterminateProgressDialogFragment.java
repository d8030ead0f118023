package com.norrorio.swpad.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Shows a spinning progress dialog with a message while some work runs. The host removes it
 * through the fragment manager, by the tag it was added under, when the work is done.
 */
public class IndeterminateProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static IndeterminateProgressDialogFragment newInstance(String message) {
        IndeterminateProgressDialogFragment fragment = new IndeterminateProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        return dialog;
    }
}
