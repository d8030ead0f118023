/*
 * Runs one background request to the sync service with no UI, chosen by an integer task code
 * stored in the fragment's arguments, and reports progress to the hosting activity. newInstance
 * stores the code and onAttach captures the activity as the callback listener. onCreate then reads
 * the code and starts the request at once, so the listener is already set when the request begins.
 * There are two request paths: deregister this device or all devices, or fetch cloud storage
 * usage, which also writes used space, total space and account tier into GlobalConfig. Each
 * callback checks the listener for null because onDetach clears it and a reply can arrive while no
 * activity is attached.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.spsync.SPSync;
import com.norrorio.swpad.support.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Fragment with no UI. Use the {@link GeneralWebTaskFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class GeneralWebTaskFragment extends Fragment {
    // the fragment initialization parameter
    private static final String ARG_TASK_TYPE = "task";


    /**
     * Task codes passed to newInstance and echoed back as the task argument of the listener
     * callbacks; any other value makes performTask do nothing.
     */
    public static final int DE_REGISTER_CURRENT_DEVICE=100;
    public static final int DE_REGISTER_ALL_DEVICES=101;
    public static final int CHECK_CURRENT_USAGE = 102;

    /**
     * Read once in onCreate; it stays 0, which matches no task code, when the fragment has no
     * arguments.
     */
    private int mTaskType;

    /**
     * Points at the attached activity between onAttach and onDetach and is null otherwise, so each
     * use below is guarded.
     */
    private OnWebTaskCallbackListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type the type of task of this fragment
     * @return A new instance of fragment GeneralWebTaskFragment.
     */
    public static GeneralWebTaskFragment newInstance(int type) {
        GeneralWebTaskFragment fragment = new GeneralWebTaskFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TASK_TYPE,type);
        fragment.setArguments(args);
        return fragment;
    }
    public GeneralWebTaskFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance means a configuration change keeps this object and does not call
        // onCreate again, so the request is not sent twice and its reply reaches whichever
        // activity onAttach set most recently.
        setRetainInstance(true);
        if (getArguments() != null) {
            mTaskType = getArguments().getInt(ARG_TASK_TYPE);
        }
        // Runs after onAttach has set mListener, so the started callback for deregistration
        // reaches the activity.
        performTask();
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for an activity that does not implement the callback interface, and
            // the rethrow stops the attach.
            mListener = (OnWebTaskCallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void performTask(){
        // There is no default branch, so an unknown code starts no request and fires no callback.
        switch (mTaskType){
            case DE_REGISTER_CURRENT_DEVICE:
            case DE_REGISTER_ALL_DEVICES:
                deRegisterDevices(mTaskType);
                break;
            case CHECK_CURRENT_USAGE:
                checkCloudStorage();
                break;
        }
    }

    private void deRegisterDevices(int taskType){
        // Only this path sends onWebTaskStarted; checkCloudStorage skips it but still ends with
        // onWebTaskFinished.
        if(mListener!=null){
            mListener.onWebTaskStarted();
        }
        // Credentials are read from GlobalConfig at call time; the boolean is true only for
        // DE_REGISTER_ALL_DEVICES, so code 101 gives true and 100 gives false.
        SPSync.getInstance(getActivity().getApplicationContext()).deRegisterDevices(GlobalConfig.getSPSyncUserId(), GlobalConfig.getSPSyncUserPassword(),
                taskType==DE_REGISTER_ALL_DEVICES,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try
                        {
                            // A null reply, an empty status and a missing "response" key all
                            // produce the same failure message as the default case.
                            if(response != null) {
                                try {
                                    // getString throws JSONException when the key is absent, which
                                    // lands in the catch below.
                                    String status = response.getString("response");
                                    if(!TextUtils.isEmpty(status)){
                                        // A non-empty status other than "100" or "102" reports
                                        // a failure.
                                        switch (status)
                                        {
                                            // Both success messages carry mTaskType, so the
                                            // activity can tell a single-device deregistration
                                            // from an all-devices one.
                                            case "100":
                                                if(mListener!=null) {
                                                    mListener.onWebTaskCompletedSuccessfully(mTaskType, "Your device/devices have been successfully deregistered. Please Sign In again.");
                                                }
                                                break;
                                            case "102":
                                                if(mListener!=null) {
                                                    mListener.onWebTaskCompletedSuccessfully(mTaskType, "Your device has already been deregistered.");
                                                }
                                                break;
                                            default:
                                                if(mListener!=null) {
                                                    mListener.onWebTaskFailedWithError(mTaskType, "Can't get response from server");
                                                }
                                                break;
                                        }
                                    }else{
                                        if(mListener!=null){
                                            mListener.onWebTaskFailedWithError(mTaskType,"Can't get response from server");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if(mListener!=null){
                                        mListener.onWebTaskFailedWithError(mTaskType,"Can't get response from server");
                                    }
                                }
                            }else{
                                if(mListener!=null){
                                    mListener.onWebTaskFailedWithError(mTaskType,"Can't get response from server");
                                }
                            }
                        }
                        finally {
                            // The finally makes onWebTaskFinished follow whichever success or
                            // failure callback ran above, even when one of them throws.
                            if(mListener!=null){
                                mListener.onWebTaskFinished(mTaskType);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error gives a failure and then finished, the same pair the reply path
                // produces; with no listener attached, both are dropped.
                if(mListener!=null){
                    mListener.onWebTaskFailedWithError(mTaskType,"Can't get response from server");
                    mListener.onWebTaskFinished(mTaskType);
                }
            }
        });
    }

    private void checkCloudStorage(){

        // Four fields identify the user and this device; if building the body throws, the outer
        // catch logs it and no request is sent, so the listener gets no callback at all.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("email",GlobalConfig.getSPSyncUserEmail());
            requestBody.put("password", GlobalConfig.getSPSyncUserPassword());
            requestBody.put("userId", GlobalConfig.getSPSyncUserId());
            requestBody.put("deviceId", GlobalConfig.getDeviceId());

            SPSync.getInstance(getActivity().getApplicationContext()).checkCloudStorage(requestBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.i("Check usage", "Resposnse: " + response);
                    try {
                        // A missing key throws JSONException, which is caught below; any status
                        // other than "100", "101" or "406" falls through with no result callback,
                        // leaving only onWebTaskFinished.
                        switch (response.getString("response"))
                        {
                            case "100":
                            case "101":
                                // All three fields are read before GlobalConfig is touched, so if
                                // accountType is missing the getString throws before either setter
                                // runs.
                                String spaceUsed = response.getString("spaceUsed");
                                String totalSpace = response.getString("totalSpace");
                                String accountType = response.getString("accountType");
                                GlobalConfig.setUsedCloudSpace(spaceUsed);
                                GlobalConfig.setTotalCloudSpace(totalSpace);
                                // unknown account types keep SPSYNC_ACCOUNT_TYPE_FREE
                                int accType=GlobalConfig.SPSYNC_ACCOUNT_TYPE_FREE;
                                // Each tier has three accepted names that map to one code. For
                                // example, "SPS_SoloPro_iPh" and "com.norrorio.solopro" both give
                                // SPSYNC_ACCOUNT_TYPE_SOLO_PRO.
                                switch (accountType)
                                {
                                    case "SPS_Solo":
                                    case "com.norrorio.solo":
                                    case "SPS_Solo_iPh":
                                        accType = GlobalConfig.SPSYNC_ACCOUNT_TYPE_SOLO;
                                        break;
                                    case "SPS_SoloPro":
                                    case "com.norrorio.solopro":
                                    case "SPS_SoloPro_iPh":
                                        accType = GlobalConfig.SPSYNC_ACCOUNT_TYPE_SOLO_PRO;
                                        break;
                                    case "SPS_CoWriters":
                                    case "com.norrorio.cowriters":
                                    case "SPS_CoWriter_iPh":
                                        accType = GlobalConfig.SPSYNC_ACCOUNT_TYPE_CO_WRITERS;
                                        break;
                                    case "SPS_TeamWriters":
                                    case "com.norrorio.team":
                                    case "SPS_TeamWriters_iPh":
                                        accType = GlobalConfig.SPSYNC_ACCOUNT_TYPE_TEAM_WRITERS;
                                        break;
                                }
                                // The code is stored even when it stayed FREE, so an unrecognized
                                // name replaces any tier stored earlier.
                                GlobalConfig.setSpSyncAccountType(accType);
                                if(mListener!=null){
                                    // The description is null here; the new values are read from
                                    // GlobalConfig rather than passed along.
                                    mListener.onWebTaskCompletedSuccessfully(mTaskType,null);
                                }
                                break;
                            // This status reports the device as deregistered, and the callback
                            // carries DE_REGISTER_CURRENT_DEVICE instead of CHECK_CURRENT_USAGE,
                            // so the activity handles it like a completed single-device
                            // deregistration.
                            case "406":
                                if(mListener!=null){
                                    mListener.onWebTaskCompletedSuccessfully(DE_REGISTER_CURRENT_DEVICE,"Your device has been deregistered from Cloud. Please log in again");
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        // On a malformed reply only the stack trace is printed; no failure
                        // callback is sent, though onWebTaskFinished still runs.
                        e.printStackTrace();
                    }
                    finally {
                        if(mListener!=null){
                            mListener.onWebTaskFinished(mTaskType);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error here sends no failure callback, only finished, unlike the
                    // deregistration path.
                    if(mListener!=null){
                        mListener.onWebTaskFinished(mTaskType);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the hosting activity. Once a request is sent, its callbacks end with
     * onWebTaskFinished, preceded by at most one completed or failed call; onWebTaskStarted comes
     * only from deregistration.
     */
    public interface OnWebTaskCallbackListener{
        void onWebTaskStarted();
        /**
         * task is the code the completion is reported under, which can differ from the running
         * task, and description is a user-facing message that may be null.
         */
        void onWebTaskCompletedSuccessfully(int task,String description);
        void onWebTaskFailedWithError(int task,String error);
        void onWebTaskFinished(int task);
    }
}
