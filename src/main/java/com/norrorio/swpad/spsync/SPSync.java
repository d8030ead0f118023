/*
 * Each public call becomes one Volley request on the queue of the current application context.
 * Most calls build a JSONObject, either with params or from the caller, and go through post, which
 * first runs canSend and then add. uploadRecordingToServer builds a multipart body in memory and
 * sends it as a StringRequest. getRhymes sends a GET to any URL it is given. canSend runs before
 * anything is queued and reports refusals through postError, so a caller's error listener sees
 * locally made refusals and server failures through the same callback.
 */
package com.norrorio.swpad.spsync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.common.io.Files;
import com.norrorio.swpad.models.GlobalConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the SP Sync server. Every call posts its parameters as JSON to
 * &lt;server&gt;/&lt;action&gt;.json on one Volley queue and hands the server's JSON answer (its
 * "response" field holds the code) to the listener. An error SPSync makes itself, before
 * anything is sent (no connection, or no wifi for a sync call while "Sync with Wifi only" is on),
 * has status code 1000 and a message for the user.
 */
public class SPSync {

    /**
     * Ends with a slash because getActionUrl appends the action name directly.
     */
    public static final String DEFAULT_SERVER_ADDRESS = "https://sync.example/swp_users/";
    /**
     * Used as the NetworkResponse status of locally made errors so listeners can tell them from
     * HTTP codes.
     */
    public static final int SPSYNC_ERROR_CODE = 1000;
    /**
     * Separates the parts in writePart and closes the body in uploadRecordingToServer.
     */
    private static final String BOUNDARY = "SPSyncBoundary7MA4YWxkTrZu0gW";

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static SPSync sInstance;

    private final Context mContext;
    private final RequestQueue mRequestQueue;

    private SPSync(Context appContext) {
        mContext = appContext;
        mRequestQueue = Volley.newRequestQueue(appContext);
    }

    /**
     * The instance keeps the application context rather than an activity, and it is recreated only
     * when that context changes.
     */
    public static synchronized SPSync getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application (as the host makes for each test) gets a new queue.
        if (sInstance == null || sInstance.mContext != appContext) {
            if (sInstance != null) {
                // The replaced queue is stopped so it does not keep running beside the new one.
                sInstance.mRequestQueue.stop();
            }
            sInstance = new SPSync(appContext);
        }
        return sInstance;
    }

    /**
     * Address of a server action, read through the SYNC_SERVER_ADDRESS setting.
     */
    public static String getActionUrl(String action) {
        // For example, getActionUrl("signIn") with the default setting gives
        // DEFAULT_SERVER_ADDRESS followed by "signIn.json".
        return GlobalConfig.getServerAddress(GlobalConfig.SYNC_SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS) + action + ".json";
    }

    /*
    * **********************************************************
    *       ACCOUNT
    * **********************************************************
    * */

    public void fetchUUID(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sent with an empty JSON body.
        post("fetchUUID", new JSONObject(), false, listener, errorListener);
    }

    public void signIn(String userName, String password, String deviceId, String loginType,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null loginType is sent as "swp".
        post("signIn", params("userName", userName, "password", password, "deviceId", deviceId, "loginType", loginType != null ? loginType : "swp"), false, listener, errorListener);
    }

    public void signUp(String email, String userName, String password, String deviceId,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("signUp", params("email", email, "userName", userName, "password", password, "deviceId", deviceId), false, listener, errorListener);
    }

    public void sendForgotPasswordRequest(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("forgotPassword", params("email", email), false, listener, errorListener);
    }

    /**
     * Deregisters this device (its id is read from GlobalConfig), or every device of the user
     */
    public void deRegisterDevices(String userId, String password, boolean allDevices,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // allDevices goes into the JSON as a boolean.
        post("deRegisterDevices", params("userId", userId, "password", password, "deviceId", GlobalConfig.getDeviceId(), "allDevices", allDevices), false, listener, errorListener);
    }

    public void checkCloudStorage(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("checkCloudStorage", params, false, listener, errorListener);
    }

    public void verifyPurchaseReceipt(JSONObject params, boolean isSubscription,
                                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            // The flag is written into the caller's own JSONObject. If that put fails, the request
            // is still sent without it.
            params.put("isSubscription", isSubscription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("verifyPurchaseReceipt", params, false, listener, errorListener);
    }

    /*
    * **********************************************************
    *       SYNC (refused without wifi while "Sync with Wifi only" is on)
    * **********************************************************
    * */

    public void spSyncFetchAllSongsFromCloud(String userId, String password, String email,
                                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // isSync is true, so this is refused on non-wifi networks while wifi-only sync is on.
        post("fetchAllSongs", params("userId", userId, "password", password, "email", email), true, listener, errorListener);
    }

    /**
     * Asks whether sizeInKb more kilobytes fit in the user's cloud space
     */
    public void getAvailableSpaceOnServer(String userId, String password, String deviceId, float sizeInKb,
                                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("availableSpace", params("userId", userId, "password", password, "deviceId", deviceId, "size", sizeInKb), true, listener, errorListener);
    }

    public void uploadSongToServer(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("uploadSong", params, true, listener, errorListener);
    }

    public void updateSongOnServer(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("updateSong", params, true, listener, errorListener);
    }

    public void renameSongOnServer(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("renameSong", params, true, listener, errorListener);
    }

    public void deleteSongFromServer(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("deleteSong", params, true, listener, errorListener);
    }

    /**
     * Sends the params as form fields and the file as the part named fileKey (multipart); the
     * answer is handed on as a String.
     */
    public void uploadRecordingToServer(JSONObject params, String fileKey, File file,
                                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        if (!canSend(true, errorListener)) {
            return;
        }
        // The whole body, file included, is held in memory until the request is sent.
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each param becomes a text part with its value as a string in UTF-8.
                writePart(body, "name=\"" + key + "\"", params.getString(key).getBytes("UTF-8"));
            }
            // The file part carries its file name and a generic binary content type.
            writePart(body, "name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream",
                    Files.toByteArray(file));
            // The closing delimiter is the boundary with a trailing "--".
            body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            // A read failure becomes an SPSync error, and no request is queued.
            postError(errorListener, "The recording could not be read.");
            return;
        }
        // The content type names the same boundary that the body uses.
        add(new StringRequest(Request.Method.POST, getActionUrl("uploadRecording"), listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=" + BOUNDARY;
            }

            @Override
            public byte[] getBody() {
                return body.toByteArray();
            }
        });
    }

    public void fetchRecordingInfoForSong(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("fetchRecordings", params, true, listener, errorListener);
    }

    public void renameRecordingsOnServer(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("renameRecording", params, true, listener, errorListener);
    }

    public void deleteRecordingsFromServer(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("deleteRecording", params, true, listener, errorListener);
    }

    public void spSyncUploadFolder(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("uploadFolder", params, true, listener, errorListener);
    }

    public void spSyncUpdateFolder(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("updateFolder", params, true, listener, errorListener);
    }

    public void deleteFolderOnServer(JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("deleteFolder", params, true, listener, errorListener);
    }

    /*
    * **********************************************************
    *       OTHER SERVICES
    * **********************************************************
    * */

    public void getRhymes(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        if (canSend(false, errorListener)) {
            // The URL is used as given rather than through getActionUrl, and only the connection
            // check applies.
            add(new StringRequest(Request.Method.GET, url, listener, errorListener));
        }
    }

    /**
     * The request's JSON from its field names, each followed by its value
     */
    private static JSONObject params(Object... namesAndValues) {
        JSONObject params = new JSONObject();
        try {
            // Names sit at even indexes with their values right after, so the array length must be
            // even.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // A null value leaves the name out, as org.json's put removes the key, so signIn
                // with a null deviceId sends no deviceId field.
                params.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // On a failed put, the fields added so far are still returned and sent.
            e.printStackTrace();
        }
        return params;
    }

    private void post(String action, JSONObject params, boolean isSync,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (canSend(isSync, errorListener)) {
            // The JSON is sent as the request body, and the answer is parsed as a JSONObject.
            add(new JsonObjectRequest(Request.Method.POST, getActionUrl(action), params, listener, errorListener));
        }
    }

    private void add(Request<?> request) {
        // No retry: a repeated upload would store the song twice
        request.setRetryPolicy(new DefaultRetryPolicy(GlobalConfig.VOLLEY_REQUEST_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each call is sent to the server and never answered from the cache.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Checks the connection; on failure the error listener gets an SPSync error and nothing is sent
     */
    private boolean canSend(boolean isSync, Response.ErrorListener errorListener) {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network at all.
        if (networkInfo == null || !networkInfo.isConnected()) {
            postError(errorListener, "No internet connection. Please check your connection and try again.");
            return false;
        }
        // For example, with wifi-only on and mobile data active, fetchAllSongs is refused while
        // signIn still goes through.
        if (isSync && GlobalConfig.getWIFISyncStatus() && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            postError(errorListener, "Wifi not available.");
            return false;
        }
        return true;
    }

    /**
     * Hands an SPSync error (status code 1000, message for the user) to the listener on the main
     * thread, where Volley delivers its answers
     */
    private void postError(final Response.ErrorListener errorListener, final String message) {
        // The message travels both as getMessage() and as the response data, with status
        // SPSYNC_ERROR_CODE.
        final VolleyError error = new VolleyError(new NetworkResponse(SPSYNC_ERROR_CODE, message.getBytes(), false, 0,
                Collections.<Header>emptyList())) {
            @Override
            public String getMessage() {
                return message;
            }
        };
        // Posting to the main looper defers delivery, so, as with Volley answers, the listener
        // runs after the calling method has returned and on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                errorListener.onErrorResponse(error);
            }
        });
    }

    private static void writePart(ByteArrayOutputStream body, String disposition, byte[] content) throws IOException {
        // Each part starts with the boundary line and a Content-Disposition header, followed by a
        // blank line.
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        body.write("\r\n".getBytes("UTF-8"));
    }
}
