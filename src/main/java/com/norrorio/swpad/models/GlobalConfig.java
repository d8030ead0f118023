/*
 * Keeps the app's shared settings and helpers in one static class: preference keys and numeric
 * codes, a SharedPreferences store, plain HTTP GET/POST calls, song deletion across the DAO tables
 * and recording files, timestamp names, file copying and runtime permission checks. Call
 * initializePreferences once before any preference getter or setter, since they all read the same
 * static myPrefs field. The HTTP senders return null on failure, and getStringFromResponse turns a
 * response, or that null, into trimmed text or null. The permission helpers pair up:
 * checkForPermission asks for missing permissions, and checkForGrantedPermissions reads the result
 * that comes back.
 */
package com.norrorio.swpad.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.norrorio.swpad.dao.DaoSession;
import com.norrorio.swpad.dao.FolderSongs;
import com.norrorio.swpad.dao.FolderSongsDao;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.support.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class GlobalConfig {
    public static int VOLLEY_REQUEST_TIMEOUT = 40000;
    public static final String BROADCAST_INTENT_ACTION = "broadcast_action";
    public static final String BROADCAST_INTENT_SINGLE_DOWNLOAD = "broadcast_single_download";
    public static final String SKU_PREMIUM = "com.norrorio.topro";
    public static final String LITE_MODE = "isLiteMode";
    public static final String WIFI_SYNC_STATUS = "wifiSync";
    public static final String NOTES_AUTHOR = "notesAuthor";
    public static final String NOTES_CO_AUTHOR = "notesCoAuthor";
    public static final String NOTES_PUBLISHER = "notesPublisher";
    public static final String DATE_FORMAT = "dateFormat";
    public static final String SORT_SONGS_BY = "sortSongsBy";
    public static final String LICENSE_KEY="YOUR_LICENSE_KEY"; // PUT YOUR MARKET LICENSE KEY HERE
    public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    public static final String DROPBOX_ACCESS_TOKEN = "YOUR_DROPBOX_ACCESS_TOKEN";
    public static final String TIMES = "times";
    public static final String APPLICATION_BROADCAST_INTENT_ID = "com.norrorio.swp.app";

    public static final String RECORDINGS_DIRECTORY_NAME = "Songwriter's_Pad";

    public static final String SPSYNC_CLOUD_USAGE = "spsync_usage";
    public static final String SPSYNC_CLOUD_AVAILABLITY = "spsync_available";
    public static final String SPSYNC_ACCOUNT_TYPE = "spsync_account_type";
    public static final String LOGIN_STATUS = "isLoggedIn";
    public static final String SPSYNC_USERNAME = "spsync_username";
    public static final String SPSYNC_PASSWORD = "spsync_password";
    public static final String SPSYNC_USER_EMAIL = "spsync_user_email";
    public static final String SPSYNC_USER_ID = "spsync_user_id";
    public static final String DEVICE_ID = "unique_device_id";
    /**
     * Values stored under SPSYNC_ACCOUNT_TYPE; getSpSyncAccountType falls back to the free code
     * 100 when nothing is stored.
     */
    public static final int SPSYNC_ACCOUNT_TYPE_FREE = 100;
    public static final int SPSYNC_ACCOUNT_TYPE_SOLO = 101;
    public static final int SPSYNC_ACCOUNT_TYPE_SOLO_PRO = 102;
    public static final int SPSYNC_ACCOUNT_TYPE_CO_WRITERS = 103;
    public static final int SPSYNC_ACCOUNT_TYPE_TEAM_WRITERS = 104;
    /**
     * The two sort codes; setSortSongsBy folds other non-negative ints onto them with % 2.
     */
    public static final int SORT_SONG_BY_NAME = 0;
    public static final int SORT_SONG_BY_DATE = 1;

    public static final int BROADCAST_PASSWORD_EXPIRED = 100;
    public static final int BROADCAST_DEVICE_DE_REGISTERED = 101;


    public static final int SONG_EDIT = 100;
    public static final int ACTIVITY_RESULT_EDITED = 1;
    public static final int ACTIVITY_RESULT_NORMAL = 0;
    public static final int IS_EDITED = 101;
    public static final String RECORDING_TRACK_ID = "rec_id";
    public static final int REQUEST_DOWNLOAD_VIDEO = 1;
    public static final int REQUEST_UPLOAD_VIDEO = 2;
    public static final String SKU_SUBSCRIPTION_CO_WRITERS = "com.norrorio.sp_cowriters";
    public static final String SKU_SUBSCRIPTION_SOLO = "com.norrorio.sp_solo";
    public static final String SKU_SUBSCRIPTION_SOLO_PRO = "com.norrorio.sp_solopro";
    public static final String SKU_SUBSCRIPTION_TEAM_WRITERS = "com.norrorio.sp_team";
    public static final String FLAVOR = "";
    public static final String SYNC_SERVER_ADDRESS = "syncServerAddress";
    public static final String RHYMES_SERVER_ADDRESS = "rhymesServerAddress";
    public static final String DICTIONARY_SERVER_ADDRESS = "dictionaryServerAddress";
    public static final String DROPBOX_SERVER_ADDRESS = "dropboxServerAddress";

    /**
     * Both storage permissions together, in the array form that checkForPermission takes.
     */
    public static String[] storagePermissionArray = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};


    /**
     * Null until initializePreferences runs; every getter, setter and remove helper below
     * dereferences it.
     */
    private static SharedPreferences myPrefs;

    /**
     * Builds a new client for each call and encodes spaces in the URL; any exception is printed
     * and null is returned, so callers must handle a null response.
     */
    public static HttpResponse sendHttpGetRequest(String url) {
        HttpResponse response = null;
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlEncode(url));
            response = httpclient.execute(httpGet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Sends data as a UTF-8 JSON body, with the content type set on both the entity and the
     * request header. An encoding failure while building the entity is thrown, but protocol and IO
     * errors give null instead.
     */
    public static HttpResponse sendHttpRequest(String url, String data) throws UnsupportedEncodingException {
        StringEntity stringEntity = new StringEntity(data, "UTF-8");
        stringEntity.setContentType("application/json");
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(urlEncode(url));
        postMethod.addHeader("Content-Type", "application/json");
        postMethod.setEntity(stringEntity);

        HttpResponse response = null;
        try {
            response = httpclient.execute(postMethod);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Only spaces are replaced, so "my song" becomes "my%20song"; every other character is left as
     * it is.
     */
    public static String urlEncode(String url) {
        return url.replaceAll(" ", "%20");
    }

    public static void showToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }


    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount or a missing card returns false.
     */
    public static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();

        return (state.equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * Reads the body line by line, rejoins the lines with "\n" and trims the ends, so "a\r\nb\r\n"
     * becomes "a\nb". A null response or entity throws inside the resource header, which the catch
     * turns into a null result.
     */
    public static String getStringFromResponse(HttpResponse response) {
        String result = null;
        try (InputStream is = response.getEntity().getContent()) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }
            result = sb.toString();
            result = result.trim();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Deletes in a fixed order: song blocks, recording files, recording rows, folder links, then
     * the song row. The recording rows are still read from the song before it is removed.
     */
    public static void deleteSong(UserSong selectedSong, DaoSession daoSession) {
        // Delete all song blocks
        daoSession.getSongBlockDao().deleteInTx(selectedSong.getSongBlocks());
        // Delete all recordings from device
        List<Recordings> recList = selectedSong.getRecordings();
        for (Recordings rec : recList) {
            // Files are removed only while storage is mounted; the recording rows below are
            // deleted either way.
            if (isExternalStorageReady()) {
                // Each recording's path is external
                // storage/Songwriter's_Pad/userId/songId/fileName, built from the recording's own
                // ids.
                File recordingFile = new File(Environment.getExternalStorageDirectory(), RECORDINGS_DIRECTORY_NAME + "/" + rec.getUserId() + "/" + rec.getSongId() + "/" + rec.getFileName());
                if (recordingFile.exists()) {
                    recordingFile.delete();
                }
            }
        }
        // Delete all song recordings
        daoSession.getRecordingsDao().deleteInTx(recList);
        // Delete the song's folder entries
        FolderSongsDao folderSongsDao = daoSession.getFolderSongsDao();
        // Folder links are found by querying on the song id, not read from the song object.
        List<FolderSongs> folderSongsList = folderSongsDao.queryBuilder().where(FolderSongsDao.Properties.SongId.eq(selectedSong.getId())).list();
        folderSongsDao.deleteInTx(folderSongsList);
        // Delete song from db
        daoSession.getUserSongDao().delete(selectedSong);
    }


    /**
     * The last millisecond handed out for a null date; the synchronized method guards it.
     */
    private static long lastTimeStamp;

    /**
     * Method to get string representation for date
     *
     * @param timeStamp Date to get string timestamp for
     * @return String representation for date
     */
    public static synchronized String generateTimeStamp(Date timeStamp) {


        // Seventeen digits from year down to milliseconds, so the names sort as strings in time
        // order. A new formatter is made on each call.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Worked case: if lastTimeStamp is 5000 and the clock still reads 5000, the result uses
        // 5001; if the clock reads 6000, it uses 6000. A date passed in is formatted as given and
        // does not move lastTimeStamp.
        if (timeStamp == null) {
            // One millisecond later than the last one handed out, so no two names are equal
            lastTimeStamp = Math.max(System.currentTimeMillis(), lastTimeStamp + 1);
            timeStamp = new Date(lastTimeStamp);
        }
        return dateFormatter.format(timeStamp);
    }

    public static void copy(File src, File dst) throws IOException {
        // The destination is created or truncated, and both streams close even when a read or
        // write throws.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; the bytes go through a 1 KB
            // buffer.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Method to update modified date for a song. This is for the time when this method is called
     *
     * @param song Song to update date for
     */
    public static void updateModifiedDateForSong(UserSong song) {
        // Uses the current time.
        updateModifiedDateForSong(song, new Date());
    }

    /**
     * Method to update modified date for a song
     *
     * @param song Song to update date for
     * @param time Time of modification
     */
    public static void updateModifiedDateForSong(UserSong song, Date time) {
        song.setModifiedDate(time);
        // Calls update on the song so the new date does not stay only on the object in memory.
        song.update();
    }

    public static void initializePreferences(Context context) {
        // Opens the private file "pref"; each accessor below uses it.
        myPrefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /*
    * **********************************************************
    *       LITE MODE CHANGES
    * **********************************************************
    * */

    public static boolean isAppInLiteMode() {
        // Defaults to true, so the app counts as lite until false is stored.
        return myPrefs.getBoolean(LITE_MODE, true);
    }

    public static void setLiteModeValue(boolean isLiteMode) {
        updatePrefBoolean(LITE_MODE, isLiteMode);
    }

    /*
    * **********************************************************
    *       WIFI SETTINGS CHANGES
    * **********************************************************
    * */

    public static boolean getWIFISyncStatus() {
        // Off unless it has been turned on.
        return myPrefs.getBoolean(WIFI_SYNC_STATUS, false);
    }

    public static void setWIFISyncStatus(boolean isWifiSync) {
        updatePrefBoolean(WIFI_SYNC_STATUS, isWifiSync);
    }

    /*
    * **********************************************************
    *       NOTES SETTINGS CHANGES
    * **********************************************************
    * */

    public static String getAuthor() {
        // Null until an author is saved, like the co-author and publisher below.
        return myPrefs.getString(NOTES_AUTHOR, null);
    }

    public static void setAuthor(String author) {
        updatePrefString(NOTES_AUTHOR, author);
    }

    public static String getCoAuthor() {
        return myPrefs.getString(NOTES_CO_AUTHOR, null);
    }

    public static void setCoAuthor(String author) {
        updatePrefString(NOTES_CO_AUTHOR, author);
    }

    public static String getPublisher() {
        return myPrefs.getString(NOTES_PUBLISHER, null);
    }

    public static void setPublisher(String publisher) {
        updatePrefString(NOTES_PUBLISHER, publisher);
    }

    public static String getDateFormat() {
        // Falls back to day/month/year when no format is stored.
        return myPrefs.getString(DATE_FORMAT, "dd/MM/yyyy");
    }


    public static void setDateFormat(String format) {
        updatePrefString(DATE_FORMAT, format);
    }

    /**
     * Address of an outside service, kept in the preferences under the given key
     *
     * @param key            One of the *_SERVER_ADDRESS keys
     * @param defaultAddress The service's own address
     */
    public static String getServerAddress(String key, String defaultAddress) {
        // A stored address overrides the default the caller passes in.
        return myPrefs.getString(key, defaultAddress);
    }

    public static String getDropboxAccessToken() {
        return myPrefs.getString(DROPBOX_ACCESS_TOKEN, null);
    }

    public static void setDropboxAccessToken(String accessToken) {
        updatePrefString(DROPBOX_ACCESS_TOKEN, accessToken);
    }

    public static boolean isDropboxConnected() {
        // Connected means a stored token that is neither null nor empty.
        return !TextUtils.isEmpty(getDropboxAccessToken());
    }

    public static void clearDropboxSession() {
        // Removing the key makes getDropboxAccessToken return null again, so isDropboxConnected
        // turns false.
        String[] removeList = new String[1];
        removeList[0] = DROPBOX_ACCESS_TOKEN;
        removeValuesForKeys(removeList);
    }

    public static int getSongSortBy() {
        // Songs sort by date unless another order has been saved.
        return myPrefs.getInt(SORT_SONGS_BY, SORT_SONG_BY_DATE);
    }

    public static void setSortSongsBy(int sortBy) {
        // Folds the value onto 0 or 1: 2 gives 0 and 3 gives 1. Java's % keeps the sign, so -1
        // stays -1.
        sortBy = sortBy % 2;
        updatePrefInt(SORT_SONGS_BY, sortBy);
    }

    public static boolean isUserLoggedIn() {
        return myPrefs.getBoolean(LOGIN_STATUS, false);
    }

    public static String getDeviceId() {
        return myPrefs.getString(DEVICE_ID, null);
    }

    public static void setDeviceId(String deviceId) {
        updatePrefString(DEVICE_ID, deviceId);
    }

    public static String getSPSyncUserId() {
        // "0" is the id for no user, the same value clearLoggedInUserDetails writes back.
        return myPrefs.getString(SPSYNC_USER_ID, "0");
    }

    public static String getSPSyncUserName() {
        return myPrefs.getString(SPSYNC_USERNAME, "Current User");
    }

    public static String getUsedCloudSpace() {
        return myPrefs.getString(SPSYNC_CLOUD_USAGE, "0");
    }

    public static void setUsedCloudSpace(String usedSpace) {
        updatePrefString(SPSYNC_CLOUD_USAGE, usedSpace);
    }

    public static String getTotalCloudSpace() {
        // Used as the total only while no value has been stored.
        return myPrefs.getString(SPSYNC_CLOUD_AVAILABLITY, "51200");
    }

    public static void setTotalCloudSpace(String totalSpace) {
        updatePrefString(SPSYNC_CLOUD_AVAILABLITY, totalSpace);
    }

    public static int getSpSyncAccountType() {
        return myPrefs.getInt(SPSYNC_ACCOUNT_TYPE, SPSYNC_ACCOUNT_TYPE_FREE);
    }

    public static void setSpSyncAccountType(int type) {
        updatePrefInt(SPSYNC_ACCOUNT_TYPE, type);
    }

    public static String getSPSyncUserPassword() {
        return myPrefs.getString(SPSYNC_PASSWORD, null);
    }

    public static String getSPSyncUserEmail() {
        return myPrefs.getString(SPSYNC_USER_EMAIL, null);
    }

    public static void updatePrefBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background; the two
        // helpers below work the same way.
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void updatePrefInt(String key, int value) {
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void updatePrefString(String key, String value) {
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }


    /**
     * Each value goes through its own editor and apply, so the five writes are separate edits.
     */
    public static void saveLoggedInUserDetails(String userId, String email, String userName, String password) {
        updatePrefBoolean(LOGIN_STATUS, true);
        updatePrefString(SPSYNC_USER_ID, userId);
        updatePrefString(SPSYNC_USER_EMAIL, email);
        updatePrefString(SPSYNC_USERNAME, userName);
        updatePrefString(SPSYNC_PASSWORD, password);
    }

    /**
     * Storing null for a string key removes it from SharedPreferences, so the name getter falls
     * back to "Current User". Removing the cloud and account keys brings back the "0" used space,
     * the "51200" total and the free account type.
     */
    public static void clearLoggedInUserDetails() {
        updatePrefBoolean(LOGIN_STATUS, false);
        updatePrefString(SPSYNC_USER_ID, "0");
        updatePrefString(SPSYNC_USER_EMAIL, null);
        updatePrefString(SPSYNC_USERNAME, null);
        updatePrefString(SPSYNC_PASSWORD, null);
        removeValuesForKeys(SPSYNC_CLOUD_USAGE, SPSYNC_CLOUD_AVAILABLITY, SPSYNC_ACCOUNT_TYPE);
    }

    public static void removeValuesForKeys(String... keys) {
        SharedPreferences.Editor editor = myPrefs.edit();
        // A null varargs array still applies an empty edit.
        if (keys != null) {
            for (String key : keys) {
                editor.remove(key);
            }
        }
        editor.apply();
    }


    /**
     * Returns true below Android M or when every permission is already granted. Otherwise it asks
     * only for the missing ones and returns false; the answer comes to the activity's
     * permission-result callback with requestHandleCode. For example, with {READ, WRITE} and only
     * READ granted, just WRITE is requested. The context must be an Activity whenever a request is
     * made, because of the cast.
     */
    public static boolean checkForPermission(Context context, String[] requestPermissionFor, int requestHandleCode) {
        List<String> permissionList = new ArrayList<>();
        Log.d("VERSION ", Build.VERSION.SDK_INT + "  " + Build.VERSION_CODES.M + " condition " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) + " Perm len " + requestPermissionFor.length);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < requestPermissionFor.length; i++) {
                Log.d("VERSION ", permissionList.size() + " IN FOR LOOP " + requestPermissionFor[i] + " PER STATUS " + PackageManager.PERMISSION_GRANTED + " -- " + ContextCompat.checkSelfPermission(context, requestPermissionFor[i]));
                if (ContextCompat.checkSelfPermission(context, requestPermissionFor[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(requestPermissionFor[i]);
                    Log.d("VERSION ", permissionList.size() + "");
                }
            }

            if (permissionList.size() > 0) {
                ActivityCompat.requestPermissions((Activity) context, permissionList.toArray(new String[permissionList.size()]), requestHandleCode);

                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only if every entry in finalPermissions ends up granted. Each one starts as
     * granted, and the results in permissions and grantResults, which must be the same length,
     * then overwrite it. For example, finalPermissions {R, W} with permissions {W} and
     * grantResults {DENIED} counts 1 of 2 and returns false. Result entries not named in
     * finalPermissions are not counted.
     */
    public static boolean checkForGrantedPermissions(String[] finalPermissions, String[] permissions, int[] grantResults) {
        HashMap<String, Integer> grantedPermissions = new HashMap<>();
        int grantedPermissionCount = 0;
        for (int i = 0; i < finalPermissions.length; i++) {
            grantedPermissions.put(finalPermissions[i], PackageManager.PERMISSION_GRANTED);
        }

        for (int i = 0; i < permissions.length; i++) {
            grantedPermissions.put(permissions[i], grantResults[i]);
        }

        for (int i = 0; i < finalPermissions.length; i++) {
            if (grantedPermissions.get(finalPermissions[i]) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissionCount++;
            }
        }

        return (grantedPermissionCount == finalPermissions.length);
    }
}
