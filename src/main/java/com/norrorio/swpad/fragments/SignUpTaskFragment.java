/*
 * Runs a sign-up request for the host activity and reports the outcome through the
 * OnSignUpResponseListener it implements. newInstance packs the credentials into arguments,
 * onCreate reads them back and starts attemptSignUp, which first fetches a device ID when
 * GlobalConfig holds none and then calls sendSignUpRequest. Server replies and Volley errors are
 * turned into listener callbacks with user-facing messages. The listener is the shared state:
 * onAttach sets it, onDetach clears it, and every callback checks it for null so replies that
 * arrive while no activity is attached are dropped.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.spsync.SPSync;
import com.norrorio.swpad.support.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to perform Sign Up API call and retrieving Device ID
 */
public class SignUpTaskFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate, so each pair must keep the
     * same string.
     */
    private static final String ARG_EMAIL = "email";
    private static final String ARG_USERNAME = "userName";
    private static final String ARG_PASSWORD = "password";
    private static final String ALERT_SIGN_UP_OK = "sign_up_alert";

    /**
     * The host activity, set in onAttach and null after onDetach until the next attach.
     */
    private OnSignUpResponseListener mListener;

    private String mEmail, mUserName, mPassword;

    /**
     * Credentials travel in the arguments bundle rather than a constructor, because the framework
     * recreates fragments through the empty constructor and gives back the same arguments.
     */
    public static SignUpTaskFragment newInstance(String email, String userName, String password) {
        SignUpTaskFragment taskFragment = new SignUpTaskFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_USERNAME, userName);
        args.putString(ARG_PASSWORD, password);
        taskFragment.setArguments(args);
        return taskFragment;
    }

    public SignUpTaskFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives a configuration change without onCreate running again, so
        // the request is not sent a second time, while onAttach binds the listener to the new
        // activity.
        setRetainInstance(true);

        // Without arguments the three fields stay null and are passed to the request as they are.
        if (getArguments() != null) {
            mEmail = getArguments().getString(ARG_EMAIL);
            mUserName = getArguments().getString(ARG_USERNAME);
            mPassword = getArguments().getString(ARG_PASSWORD);
        }

        // Creating the fragment is what starts sign-up; onAttach has already run by now, so the
        // started callback can reach the activity.
        attemptSignUp();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host that lacks the interface fail at attach time instead of at
            // the first callback.
            mListener = (OnSignUpResponseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Performs the sign up API Request, fetching the Device ID first if none is known
     */
    private void attemptSignUp() {
        // This started callback is paired with signUpTaskFinished, which the response and error
        // handlers send when the task ends.
        if (mListener != null) {
            mListener.signUpTaskStarted();
        }

        // A null or empty ID triggers a fetch first; once a fetch has stored one in GlobalConfig,
        // later attempts go straight to the sign-up request.
        if (TextUtils.isEmpty(GlobalConfig.getDeviceId())) {
            fetchDeviceId();
        } else {
            sendSignUpRequest();
        }
    }

    /**
     * Gets Device ID and stores it in GlobalConfig, then sends the sign up request
     * If fetchUUID failed, a Failed callback will be sent with the error message
     */
    private void fetchDeviceId() {
        SPSync.getInstance(getActivity()).fetchUUID(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws JSONException when the "uuid" key is absent, which lands in
                    // the catch below with the generic failure message.
                    String uuid = response.getString("uuid");
                    if (uuid != null) {
                        // Stored before the sign-up call because sendSignUpRequest reads the ID
                        // from GlobalConfig, not from this local.
                        GlobalConfig.setDeviceId(uuid);
                        // No finished callback here; the sign-up handlers send it when that second
                        // request ends.
                        sendSignUpRequest();
                    } else {
                        sendFailedCallback(null, "Failed to get response from server. Please try again later.");
                        if (mListener != null) {
                            mListener.signUpTaskFinished();
                        }
                    }
                } catch (JSONException e) {
                    sendFailedCallback(null, "Failed to get response from server. Please try again later.");
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.signUpTaskFinished();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError != null) {
                    try {
                        // Only a status code of 1000 passes the error's own message to the
                        // listener; other errors are logged and get the generic message.
                        if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 1000) {
                            sendFailedCallback(null, volleyError.getMessage());
                        } else {
                            Log.e("SignUp", "Failed to fetch Device ID: " + volleyError);
                            sendFailedCallback(null, "Failed to get a response from the server.");
                        }
                    } catch (Throwable t) {
                        if (mListener != null) {
                            mListener.signUpTaskFinished();
                        }
                    }
                } else {
                    sendFailedCallback(null, "Failed to get a response from the server.");
                }
                if (mListener != null) {
                    mListener.signUpTaskFinished();
                }
            }
        });
    }

    /**
     * Sends Sign Up request to the server with email, user name, password
     */
    private void sendSignUpRequest() {
        // A Device ID reply that arrives after the fragment has left its activity is dropped.
        if (getActivity() == null) {
            return;
        }
        // Sends the device ID currently held in GlobalConfig, whether it was just fetched or
        // already known.
        SPSync.getInstance(getActivity().getApplicationContext()).signUp(mEmail, mUserName, mPassword, GlobalConfig.getDeviceId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    android.util.Log.v("SIGN UP ", "RES " + response);
                    // org.json coerces numbers to strings here, so a numeric 100 and the text
                    // "100" both match the case labels below.
                    String responseCode = response.getString("response");

                    switch (responseCode) {
                        // The listener hears of success before any dialog is built, so it is told
                        // even when the activity is already gone.
                        case "100":
                        {
                            if (mListener != null) {
                                mListener.signUpSuccessful();
                            }
                            // No dialog once the activity is gone or finishing.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                break;
                            }
                            MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(getActivity());
                            // The dialog text is the server's "status" field.
                            materialDialogBuilder
                                    .content(response.getString("status"))
                                    .positiveText("Ok")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        }
                                    }).show();
                        }
                            break;
                        // 402 and 401 get specific messages; any other code, for example "500",
                        // falls to the default invalid-response message.
                        case "402":
                            sendFailedCallback(null, "This email address has already been registered. Please Sign In.");
                            break;
                        case "401":
                            sendFailedCallback(null, "This username has already been taken. Please try again.");
                            break;
                        default:
                            sendFailedCallback(null, "Server sent an invalid response. Please try again later");
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    sendFailedCallback(null, "Server sent an invalid response. Please try again later");
                } finally {
                    if (mListener != null) {
                        mListener.signUpTaskFinished();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    error.printStackTrace();
                }
                try {
                    // The same 1000 status check as in the device ID error path; a null error or a
                    // missing networkResponse gets the generic message.
                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 1000) {
                        sendFailedCallback(null, error.getMessage());
                    } else {
                        sendFailedCallback(null, "Failed to get a response from the server.");
                    }
                } finally {
                    if (mListener != null) {
                        mListener.signUpTaskFinished();
                    }
                }
            }
        });
    }

    /**
     * Every call in this class passes null as the error, so the listener receives only the message
     * text.
     */
    private void sendFailedCallback(VolleyError error, String errorMessage) {
        if (mListener != null) {
            mListener.signUpFailedWithError(error, errorMessage);
        }
    }

    /**
     * Interface to receive callbacks from the Task Fragment
     * Use signUpFailedWithError() method when the sign up fails
     */
    public interface OnSignUpResponseListener {
        /**
         * Callbacks arrive as started, then failed or successful, then finished.
         */
        void signUpTaskStarted();
        void signUpTaskFinished();
        void signUpFailedWithError(VolleyError error, String errorMessage);
        void signUpSuccessful();
    }

}
