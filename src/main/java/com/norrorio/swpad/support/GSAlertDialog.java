/*
 * Shows a MaterialDialog inside a DialogFragment and reports the user's choice to the host
 * activity. GSAlertDialogBuilder packs every setting into the argument Bundle. onCreate reads that
 * Bundle, or the saved state when recreated, into fields that onCreateDialog turns into one of
 * several dialog layouts. onAttach takes the activity as the GSAlertDialogResponseListener. The
 * button, input and list callbacks call it with a response (null, trimmed input text or the picked
 * item's label) or with a negative answer. onSaveInstanceState writes the same keys onCreate
 * reads, so recreation rebuilds the same dialog.
 */
package com.norrorio.swpad.support;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norrorio.swpad.R;

public class GSAlertDialog extends DialogFragment {
	public static final String PARAM_DIALOG_TYPE = "param_dialog_type";
	public static final String PARAM_LIST_ARRAY_ID = "param_list_array_id";
	public static final String PARAM_TITLE = "param_title";
	public static final String PARAM_MESSAGE = "param_message";
	public static final String PARAM_POSITIVE = "param_positive";
	public static final String PARAM_NEGATIVE = "param_negative";
	public static final String PARAM_TEXT_INPUT_HINT = "param_text_input_hint";
	public static final String PARAM_TEXT_INPUT_INITIAL = "param_text_input_initial";
	public static final String PARAM_TEXT_INPUT_TYPE = "param_text_input_type";
	public static final String PARAM_WEB_URL = "param_web_url";

	/**
	 * onCreateDialog has switch cases only for YES_NO, INPUT_OK_CANCEL, FORGOT_PASSWORD and LIST;
	 * any other value gets just the title and message set on the builder.
	 */
	public static final int ALERT_DIALOG_TYPE_MESSAGE_OK = 100;
	public static final int ALERT_DIALOG_TYPE_MESSAGE_YES_NO = 101;
	public static final int ALERT_DIALOG_TYPE_INPUT_OK = 102;
	public static final int ALERT_DIALOG_TYPE_INPUT_OK_CANCEL = 103;
	public static final int ALERT_DIALOG_TYPE_LIST = 104;
	public static final int ALERT_DIALOG_TYPE_FORGOT_PASSWORD = 106;

	/**
	 * Set in onAttach only when the activity implements the interface, and cleared in onDetach and
	 * after the positive and list callbacks fire. A null value makes every callback a no-op.
	 */
	private GSAlertDialogResponseListener mListener;

	public static class GSAlertDialogBuilder {
		private String title;
		private String message;
		private String positiveButtonTitle;
		private String negativeButtonTitle;
		private String inputHint;
		private String initialText;
		private String webURL;
		/**
		 * Used unless textInputType is called, so input dialogs default to a plain text field.
		 */
		private int textInputType = InputType.TYPE_CLASS_TEXT;
		private int alertDialogType;
		private int listResourceID;

		public GSAlertDialogBuilder(int alertType, String title, String msg) {
			this(alertType);
			this.title = title;
			this.message = msg;
		}

		public GSAlertDialogBuilder(int alertType) {
			this.alertDialogType = alertType;
		}

		public GSAlertDialogBuilder title(String title) {
			this.title = title;
			return this;
		}

		public GSAlertDialogBuilder message(String message) {
			this.message = message;
			return this;
		}

		public GSAlertDialogBuilder positiveButtonTitle(String positiveButtonTitle) {
			this.positiveButtonTitle = positiveButtonTitle;
			return this;
		}

		public GSAlertDialogBuilder negativeButtonTitle(String negativeButtonTitle) {
			this.negativeButtonTitle = negativeButtonTitle;
			return this;
		}

		public GSAlertDialogBuilder inputHint(String inputHint) {
			this.inputHint = inputHint;
			return this;
		}

		public GSAlertDialogBuilder inputInitialText(String initialText) {
			this.initialText = initialText;
			return this;
		}

		public GSAlertDialogBuilder textInputType(int inputType) {
			this.textInputType = inputType;
			return this;
		}

		public GSAlertDialogBuilder listArrayID(int id) {
			this.listResourceID = id;
			return this;
		}

		public GSAlertDialogBuilder webURI(String uri) {
			this.webURL = uri;
			return this;
		}

		/**
		 * Every builder field goes into the Bundle under the PARAM_ keys that onCreate and
		 * onSaveInstanceState also use; an unset listArrayID stays 0.
		 */
		public GSAlertDialog build() {
			GSAlertDialog gsDialog = new GSAlertDialog();

			Bundle args = new Bundle();
			args.putInt(PARAM_DIALOG_TYPE, alertDialogType);
			args.putInt(PARAM_LIST_ARRAY_ID, listResourceID);
			args.putString(PARAM_TITLE, title);
			args.putString(PARAM_MESSAGE, message);
			// A null or empty title falls back to "Ok" here and "Cancel" below, so the dialog
			// always receives non-empty button labels.
			args.putString(PARAM_POSITIVE, !TextUtils.isEmpty(positiveButtonTitle) ? 
					positiveButtonTitle: "Ok");
			args.putString(PARAM_NEGATIVE, !TextUtils.isEmpty(negativeButtonTitle) ? 
					negativeButtonTitle: "Cancel");
			args.putString(PARAM_TEXT_INPUT_HINT, inputHint);
			args.putString(PARAM_TEXT_INPUT_INITIAL, initialText);
			args.putInt(PARAM_TEXT_INPUT_TYPE, textInputType);
			args.putString(PARAM_WEB_URL, webURL);

			gsDialog.setArguments(args);

			return gsDialog;
		}
	}

	private int mAlertDialogType;
	private int mListArrayID;
	private String mPositiveButtonTitle;
	private String mNegativeButtonTitle;
	private String mTitle;
	private String mMessage;
	private int mTextInputType;
	private String mInputHint;
	private String mInputInitialText;
	private String webURL;

	/**
	 * For YES_NO the positive response is null; for the input types it is the trimmed String
	 * entered; for LIST it is the selected item's text.
	 */
	public interface GSAlertDialogResponseListener {
		void gsAlertDialogResponsePositive(GSAlertDialog dialog, Object response);
		void gsAlertDialogResponseNegative(GSAlertDialog dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes precedence because it holds the same keys and survives recreation,
		// e.g. after an orientation change.
		Bundle args = savedInstanceState != null ? savedInstanceState:
			getArguments();

		// With no stored type the dialog falls back to the yes/no layout.
		mAlertDialogType = args.getInt(PARAM_DIALOG_TYPE, 
				ALERT_DIALOG_TYPE_MESSAGE_YES_NO);
		mListArrayID = args.getInt(PARAM_LIST_ARRAY_ID);

		mTitle = args.getString(PARAM_TITLE);
		mMessage = args.getString(PARAM_MESSAGE);
		mPositiveButtonTitle = args.getString(PARAM_POSITIVE);
		mNegativeButtonTitle = args.getString(PARAM_NEGATIVE);
		mInputHint = args.getString(PARAM_TEXT_INPUT_HINT);
		mInputInitialText = args.getString(PARAM_TEXT_INPUT_INITIAL);
		// A missing key reads as 0, which the input case below turns into TYPE_CLASS_TEXT.
		mTextInputType = args.getInt(PARAM_TEXT_INPUT_TYPE);
		webURL = args.getString(PARAM_WEB_URL);
	}

	/**
	 * Builds the material dialog matching the requested dialog type.
	 **/
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialDialog.Builder materialBuilder = new MaterialDialog.Builder(getActivity());
		String defaultString = "";

		// The title is set only when non-empty, so a missing title gives a dialog with no title
		// bar text.
		if(!TextUtils.isEmpty(mTitle)) {
			materialBuilder.title(mTitle);
		}

		// The forgot-password type ignores mMessage and always shows the enter_email string
		// resource.
		if(mAlertDialogType == ALERT_DIALOG_TYPE_FORGOT_PASSWORD) {
			materialBuilder.content(getActivity().getString(R.string.enter_email));

		} else if(!TextUtils.isEmpty(mMessage)) {
			materialBuilder.content(mMessage);
		}

		// Log here is the same-package Log class, not android.util.Log.
		Log.d("MATERIAL ", mAlertDialogType + " Title " +mTitle + " message " + mMessage);


		switch (mAlertDialogType) {
		case ALERT_DIALOG_TYPE_MESSAGE_YES_NO: {
			materialBuilder.positiveText(mPositiveButtonTitle)
			.negativeText(mNegativeButtonTitle);
			// Set listeners
			materialBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					if(mListener != null){
						// A yes/no dialog has no value to return, so the response is null.
						mListener.gsAlertDialogResponsePositive(GSAlertDialog.this, null);
					}
					// Clearing the listener after the first answer means any later callback on
					// this instance reports nothing.
					mListener = null;
				}
			}).onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					if(mListener != null) {
						mListener.gsAlertDialogResponseNegative(GSAlertDialog.this);
					}

					mListener = null;
				}
			});
			break;
		}
		case ALERT_DIALOG_TYPE_INPUT_OK_CANCEL: {
			// Use the hint and initial text only if specified
			defaultString = (TextUtils.isEmpty(mInputHint)) ? 
					defaultString:mInputHint;
					String inputInitialText = (TextUtils.isEmpty(mInputInitialText)? 
							"":mInputInitialText);
					// TYPE_CLASS_TEXT is OR-ed in when no class is given, so a bare variation still
					// yields a text field.
					// For example, TYPE_TEXT_VARIATION_PASSWORD (0x80) becomes 0x81.
					materialBuilder.positiveText(mPositiveButtonTitle)
					.negativeText(mNegativeButtonTitle)
					.inputType((mTextInputType & InputType.TYPE_MASK_CLASS) == 0 ? InputType.TYPE_CLASS_TEXT|mTextInputType : mTextInputType)
					.input(defaultString, inputInitialText, new MaterialDialog.InputCallback() {
						@Override
						public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
							// Surrounding spaces are dropped, e.g. "  abc " is reported as "abc".
							String text = input.toString().trim();

							if(mListener != null){
								mListener.gsAlertDialogResponsePositive(GSAlertDialog.this, text);
							}
							mListener = null;
						}
					}).onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if(mListener != null) {
								mListener.gsAlertDialogResponseNegative(GSAlertDialog.this);
							}
						}
					});
			break;
		}
		// This layout uses the ok and cancel string resources and an e-mail keyboard, ignoring the
		// builder's button titles and input type.
		case ALERT_DIALOG_TYPE_FORGOT_PASSWORD: {
			// E-mail input with empty hint and no initial text
			materialBuilder.positiveText(getActivity().getString(R.string.ok))
					.negativeText(getActivity().getString(R.string.cancel))
					.inputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
					.input(defaultString, defaultString, new MaterialDialog.InputCallback() {
						@Override
						public void onInput(MaterialDialog dialog, CharSequence input) {
							String text = input.toString().trim();

							if(mListener != null){
								mListener.gsAlertDialogResponsePositive(GSAlertDialog.this, text);
							}
							mListener = null;
						}
					}).onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							if(mListener != null) {
								mListener.gsAlertDialogResponseNegative(GSAlertDialog.this);
							}
						}
					});
			break;
		}
		case ALERT_DIALOG_TYPE_LIST : {
			// The items come from the array resource ID passed to listArrayID; there is no
			// positive button, since tapping an item is the positive answer.
			materialBuilder.items(mListArrayID)
			.negativeText(mNegativeButtonTitle);
			materialBuilder.itemsCallback(new MaterialDialog.ListCallback() {
				@Override
				public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
					// The item's display text, not its index, is what the listener receives.
					String title = charSequence.toString();

					if(mListener != null){
						mListener.gsAlertDialogResponsePositive(GSAlertDialog.this, title);
					}
					mListener = null;
				}
			});

			materialBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {

				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					if(mListener != null){
						mListener.gsAlertDialogResponseNegative(GSAlertDialog.this);
					}
					mListener = null;
				}
			});

			break;
		}
		}
		// Whatever the type, the configured builder produces the Dialog the fragment shows.
		return materialBuilder.build();
	}

	/** Implements attach and detach for attached activities */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// An activity that does not implement the interface makes the cast fail; the stack
			// trace is printed, mListener stays null and the dialog still works but reports
			// nothing.
			this.mListener = (GSAlertDialogResponseListener) activity;
		} catch (ClassCastException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps callbacks from reaching an activity the fragment has left.
		this.mListener = null;
	}

	/**
	 * Saves the dialog parameters, e.g. when the screen orientation changes
	 */

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys mirror the ones onCreate reads, and blank button titles get the same "Ok"/"Cancel"
		// defaults as the builder.
		outState.putInt(PARAM_DIALOG_TYPE,mAlertDialogType);
		outState.putInt(PARAM_LIST_ARRAY_ID,mListArrayID);
		outState.putString(PARAM_TITLE, mTitle);
		outState.putString(PARAM_MESSAGE, mMessage);
		outState.putString(PARAM_POSITIVE, (!TextUtils.isEmpty(mPositiveButtonTitle))? 
				mPositiveButtonTitle: "Ok");
		outState.putString(PARAM_NEGATIVE, (!TextUtils.isEmpty(mNegativeButtonTitle)) ? 
				mNegativeButtonTitle: "Cancel");
		outState.putString(PARAM_TEXT_INPUT_HINT, mInputHint);
		outState.putString(PARAM_TEXT_INPUT_INITIAL, mInputInitialText);
		outState.putInt(PARAM_TEXT_INPUT_TYPE, mTextInputType);
		outState.putString(PARAM_WEB_URL, webURL);
	}
}
