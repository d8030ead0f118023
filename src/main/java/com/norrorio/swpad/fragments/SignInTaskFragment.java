/*
 * Signs a user in with credentials passed as arguments, starting as soon as the fragment is
 * created. If GlobalConfig holds no device id yet, it first fetches one through SPSync and saves
 * it, then sends the sign-in request with the username, password and that id. SuccessResponse maps
 * the server's response code to success or a failure message, and ErrorResponse handles failed
 * requests. The reply handlers report signInFailed or signInSuccessful followed by
 * signInTaskCompleted. Every callback is dropped when no activity implementing the interface is
 * attached.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.spsync.SPSync;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInTaskFragment extends Fragment {

    /**
     * Read from the arguments; after a successful sign-in the password is also passed to
     * saveLoggedInUserDetails.
     */
    private String mUsername, mPassword;

    private SignInTaskFragmentCallback mCallback;

    /**
     * Credentials travel in the arguments so a recreated fragment still has them.
     */
    public static SignInTaskFragment newInstance(String username, String password, String deviceUUId) {
        SignInTaskFragment fragment = new SignInTaskFragment();

        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("pwd", password);
        args.putString("uuid", deviceUUId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * signInTaskStarted comes first and signInTaskCompleted closes each reply, after signInFailed
     * or signInSuccessful.
     */
    public interface SignInTaskFragmentCallback {
        public void signInTaskStarted();
        public void signInFailed(VolleyError volleyError, String toastMsg);
        public void signInSuccessful();
        public void signInTaskCompleted();
    }

    /**
     * Constructors should be empty
     */
    public SignInTaskFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // pass this fragment as the retained state
        super.onCreate(savedInstance);
        // Retaining the instance means onCreate, and so attemptLogin, runs once even if the
        // activity is recreated mid-request.
        setRetainInstance(true);

        // Assumes arguments exist, so the fragment must be created through newInstance.
        Bundle args = getArguments();
        mUsername = args.getString("username");
        mPassword = args.getString("pwd");

        attemptLogin();
    }

    private void attemptLogin() {
        if (mCallback != null)
            mCallback.signInTaskStarted();

        // A null or empty stored id adds an extra round trip to fetch one before signing in.
        if (TextUtils.isEmpty(GlobalConfig.getDeviceId())) {
            fetchUUID();

        } else {
            // if the uuid for the device is available, sendSignInRequest request
            sendSignInRequest();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A non-implementing activity is accepted here and simply receives no callbacks.
        if (activity instanceof SignInTaskFragmentCallback)
            this.mCallback = (SignInTaskFragmentCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mCallback = null;
    }

    private void fetchUUID() {
        SPSync.getInstance(getActivity()).fetchUUID(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    // getString throws JSONException when the key is missing, which leads to the
                    // failure message in the catch block.
                    String uuid = response.getString("uuid");
                    if (uuid != null) {
                        // Saved before signing in, so later attempts skip the fetch.
                        GlobalConfig.setDeviceId(uuid);

                        // send sign in request.
                        sendSignInRequest();

                    } else {
                        sendFailedCallback(null, "Failed to get response from server. Please try again later.");
                        if (mCallback != null)
                            mCallback.signInTaskCompleted();
                    }

                } catch (JSONException e) {
                    sendFailedCallback(null, "Failed to get response from server. Please try again later.");
                    e.printStackTrace();
                    if (mCallback != null)
                        mCallback.signInTaskCompleted();
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                try {
                    // Status code 1000 passes the error's own message through; any other failure
                    // gets the generic text below.
                    if (volleyError != null && volleyError.networkResponse != null) {
                        if (volleyError.networkResponse.statusCode == 1000) {
                            sendFailedCallback(null, volleyError.getMessage());
                            if (mCallback != null)
                                mCallback.signInTaskCompleted();
                            return;
                        }
                    }
                } catch (Throwable t) {
                    if (mCallback != null)
                        mCallback.signInTaskCompleted();
                }

                sendFailedCallback(null, "Failed to get a response from the server.");

                if (mCallback != null)
                    mCallback.signInTaskCompleted();
            }
        });
    }
    /**
     * Sends the sign-in request with the inner classes below as its success and error listeners.
     */
    private void sendSignInRequest() {
        // a UUID reply that arrives after the fragment has left its activity is dropped
        if (getActivity() == null)
            return;
        // The device id is read from GlobalConfig, so it is either the value fetchUUID just saved
        // or one stored earlier.
        SPSync.getInstance(getActivity()).signIn(mUsername, mPassword, GlobalConfig.getDeviceId(),
                null, new SuccessResponse(), new ErrorResponse());

    }

    /**
     * Callers in this file pass null for error, so the activity receives only the message.
     */
    private void sendFailedCallback(VolleyError error, String msg) {
        if (mCallback != null) {
            mCallback.signInFailed(error, msg);
        }

    }

    /**
     * Handles the sign-in reply. response is cast to String; a value of another type fails the
     * cast and lands in the Throwable catch.
     */
    class SuccessResponse implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            try {
                Log.v("SIGN IN ", response + "");

                String responseStr = (String) response.get("response");

                // 100 saves the user and reports success. 403 and 101 give fixed failure texts,
                // 401 uses the server's status text, and any other code gets a generic failure.
                if (responseStr.equals("100")) {
                    // try to save the details of the user

                    GlobalConfig.saveLoggedInUserDetails(Integer.toString(response.getInt("userId")),
                            response.getString("email"), response.getString("userName"), mPassword);

                    if (mCallback != null) {
                        mCallback.signInSuccessful();
                    }

                } else if (responseStr.equals("403")) {
                    sendFailedCallback(null, "Device limit reached for this user");
                } else if (responseStr.equals("101")) {
                    sendFailedCallback(null, "Username or password is incorrect.");
                } else if (responseStr.equals("401")) {
                    sendFailedCallback(null, (String) response.get("status"));
                } else {
                    sendFailedCallback(null, "Sign-in failed due to an error. Please try again later");
                }

                // Follows the outcome callback on every branch above.
                if (mCallback != null)
                    mCallback.signInTaskCompleted();

            } catch (JSONException e) {
                e.printStackTrace();

                sendFailedCallback(null, "There was an issue while attempting to log you in. Please try again later.");

                if (mCallback != null)
                    mCallback.signInTaskCompleted();

            } catch (Throwable t) {
                // Covers failures other than JSON ones, such as a failed cast or a null response
                // string.
                sendFailedCallback(null, "There was an issue while attempting to log you in. Please try again later.");
                if (mCallback != null)
                    mCallback.signInTaskCompleted();
            }
        }

    }

    /**
     * Handles a failed sign-in request, with the same status-code rule as the error listener in
     * fetchUUID.
     */
    class ErrorResponse implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            volleyError.printStackTrace();
            try {
                // Status code 1000 passes the error's own message through; anything else gets the
                // generic text.
                if (volleyError != null && volleyError.networkResponse != null
                        && volleyError.networkResponse.statusCode == 1000) {
                    sendFailedCallback(null, volleyError.getMessage());
                } else {
                    sendFailedCallback(null, "Failed to get a response from the server.");
                }

                if (mCallback != null)
                    mCallback.signInTaskCompleted();

            } catch (Throwable t) {
                if (mCallback != null)
                    mCallback.signInTaskCompleted();
            }
        }

    }


}
