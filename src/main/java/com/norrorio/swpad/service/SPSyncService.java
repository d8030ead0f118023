/*
 * Synchronizes one user's songs, song folders and audio recordings between the local greenDAO
 * database and a remote sync server, in either direction. Each incoming intent selects a sync type
 * and carries the user id, email and password, which are stored in fields that every later request
 * and callback reads. The upload path is a chain of SPSync callbacks: fetch the server's song
 * list, ask for free space, upload or update each song followed by its recordings, then push
 * folders. The download path runs in AsyncTasks that make blocking HTTP posts: refresh every
 * synced song from server XML, create songs returned by an id check, then merge folders, while
 * recordings download in their own tasks. Song text goes out as JSON and comes back as XML, with
 * chord markers rewritten between bracket and dollar-hash forms.
 */
package com.norrorio.swpad.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.webkit.MimeTypeMap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.Folder;
import com.norrorio.swpad.dao.FolderDao;
import com.norrorio.swpad.dao.FolderSongs;
import com.norrorio.swpad.dao.FolderSongsDao;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.RecordingsDao;
import com.norrorio.swpad.dao.SongBlock;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.spsync.SPSync;
import com.norrorio.swpad.support.Rhymes;

import de.greenrobot.dao.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SPSyncService extends IntentService {

    /**
     * Obtained once in onCreate and used by every notification helper below, so no notification
     * can be posted before the service has been created.
     */
    NotificationManager notificationManager;
    /**
     * Id shared by each "Uploaded X of Y" update, so each notify replaces the previous upload
     * notification instead of stacking a new one; updateNotificationForInvalidCredentials cancels
     * this id.
     */
    public static final int SYNC_UPLOAD_NOTIFICATION_ID = 1;
    /**
     * Posted by updateNotificationForDownload; both DownloadAllTask and DownloadSingleSongTask go
     * through that helper, so their notifications replace each other under this id.
     */
    public static final int SYNC_DOWNLOAD_NOTIFICATION_ID = 2;
    /**
     * Used only by updateNotificationForSingleDownload, which keeps its notification apart from
     * the one under SYNC_DOWNLOAD_NOTIFICATION_ID.
     */
    public static final int SYNC_DOWNLOAD_SINGLE_NOTIFICATION_ID = 3;

    /**
     * Chord vocabulary for isChordValid, built together with the two lists below on its first
     * call; the null check on this list alone guards all three, so they must always be assigned
     * together.
     */
    private ArrayList<String> rootNoteList;
    /**
     * Chord suffixes tried after the root note; sorted longest first so that, for example, "maj7"
     * is tried before "maj" and "m7" before "m".
     */
    private ArrayList<String> qualityList;
    /**
     * Accepted bass notes after a slash; unlike the other two lists these must equal the whole
     * remainder of the chord, not just a prefix of it.
     */
    private ArrayList<String> slashBassList;

    /**
     * Intent extra keys; a caller fills these before starting the service, and onHandleIntent
     * reads each one on every intent.
     */
    public static final String PARAM_SYNC_EMAIL = "sync_email";
    public static final String PARAM_SYNC_PWD = "sync_pwd";
    public static final String PARAM_SONG_ID = "sync_song_id";
    public static final String PARAM_SYNC_USER_ID = "sync_uid";
    public static final String PARAM_SYNC_TYPE = "sync_type";
    /**
     * Values for PARAM_SYNC_TYPE; the 1xx codes sync all of a user's songs, the 2xx codes a single
     * song named by PARAM_SONG_ID.
     */
    public static final int SYNC_TYPE_UPLOAD_ALL_SONGS = 100;
    public static final int SYNC_TYPE_DOWNLOAD_ALL_SONGS = 101;
    public static final int SYNC_TYPE_UPLOAD_SINGLE = 200;
    public static final int SYNC_TYPE_DOWNLOAD_SINGLE = 201;
    /**
     * Last sync type read from an intent; if the extra is missing onHandleIntent falls back to
     * SYNC_TYPE_UPLOAD_ALL_SONGS, so a bare intent starts a full upload.
     */
    private int syncType;

    /**
     * Kept in fields rather than passed along because the request callbacks and AsyncTasks read
     * them later; every new intent overwrites all three.
     */
    private String mUserId;
    private String mUserEmail;
    private String mSPSyncPWD;

    /**
     * Progress counters for the upload notification: uploadOrUpdateSongs sets the total and resets
     * the count to zero, and each successful upload or update response adds one.
     */
    private int numberOfSongsSynced;
    private int numberOfSongsToSync;

    /**
     * The name is handed to IntentService, which uses it for its worker thread.
     */
    public SPSyncService(String name) {
        super(name);
    }

    /**
     * No-argument constructor that the platform calls when it instantiates the service from the
     * manifest; it supplies a fixed worker name.
     */
    public SPSyncService() {
        super("com.norrorio.swp.spsync");
    }

    /**
     * Runs once per service instance, before any intent is handled, which is why
     * notificationManager can be used without null checks afterward.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs on the IntentService worker thread and only starts work: upload types queue SPSync
     * requests, download types start AsyncTasks, so this method returns before any result arrives.
     * A sync type that matches no case does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extra means a full upload, matching the default documented at syncType.
        syncType = intent.getIntExtra(PARAM_SYNC_TYPE, SYNC_TYPE_UPLOAD_ALL_SONGS);
        mUserId = intent.getStringExtra(PARAM_SYNC_USER_ID);
        mUserEmail = intent.getStringExtra(PARAM_SYNC_EMAIL);
        mSPSyncPWD = intent.getStringExtra(PARAM_SYNC_PWD);

        switch (syncType) {
            case SYNC_TYPE_UPLOAD_ALL_SONGS:
                uploadAllSongsToCloud();

                break;
            case SYNC_TYPE_UPLOAD_SINGLE:
                // getLongExtra returns 0 when the id is absent, and the positive check below turns
                // that into a no-op instead of a lookup of row 0.
                long localSongId = intent.getLongExtra(PARAM_SONG_ID, 0);
                if(localSongId > 0){
                    //upload single song
                    UserSong song = SWPApplication.getDaoSession().getUserSongDao().load(localSongId);
                    uploadSongToCloud(song);
                }
                break;
            case SYNC_TYPE_DOWNLOAD_ALL_SONGS:
                // Download runs in an AsyncTask because its requests are blocking and run one
                // after another inside doInBackground.
                new DownloadAllTask().execute();
                break;
            case SYNC_TYPE_DOWNLOAD_SINGLE:
                long downloadSongId = intent.getLongExtra(PARAM_SONG_ID, 0);
                if(downloadSongId > 0) {
                    // The task loads the song itself in the background from this local id.
                    new DownloadSingleSongTask(downloadSongId).execute();
                }
                break;
        }
    }

    /**
     * Splits the user's songs by whether they already carry a server sync id; an id that is null
     * or empty counts as never synced, so a song whose id was cleared by a server reply is
     * uploaded again as new.
     */
    private void uploadAllSongsToCloud() {
        UserSongDao songDao = SWPApplication.getDaoSession().getUserSongDao();

        List<UserSong> allSongsOfUser = songDao.queryBuilder()
                .where(UserSongDao.Properties.UserId.eq(mUserId))
                .list();

        ArrayList<UserSong> previouslySyncedSongs = new ArrayList<>();
        ArrayList<UserSong> songsNeverSynced = new ArrayList<>();

        for(UserSong song : allSongsOfUser) {
            if (!TextUtils.isEmpty(song.getSpSyncId())) {
                previouslySyncedSongs.add(song);
            } else {
                songsNeverSynced.add(song);
            }
        }

        // Neither list is filtered here; duplicate-name filtering happens only after the server's
        // song list has arrived.
        fetchAllSongsFromCloudForUpload(songsNeverSynced, previouslySyncedSongs);
    }

    /**
     * Wraps the single song in a one-element list placed in the slot that matches its sync state
     * and passes null for the other slot; the callee null-checks both lists.
     */
    private void uploadSongToCloud(UserSong song) {
        Log.v("SyncDebug ", " uploadSongToCloud ");
        if (!TextUtils.isEmpty(song.getSpSyncId())) {
            fetchAllSongsFromCloudForUpload(null, new ArrayList<>(Arrays.asList(song)));
        } else {
            fetchAllSongsFromCloudForUpload(new ArrayList<>(Arrays.asList(song)), null);
        }
    }

    /**
     * First step of every upload: requests the user's song list from the server. On success it
     * merges previously synced songs, then never-synced ones, and drops each never-synced song
     * whose name is already on the server, so uploading does not create a second copy under the
     * same name. Example: local unsynced "Rain" with server names ["Rain","Sun"] is dropped, while
     * a synced "Sun" is kept. Name matching uses String equality, so case and spacing must match
     * exactly.
     */
    private void fetchAllSongsFromCloudForUpload(@Nullable final List<UserSong> songsNeverSynced, @Nullable final List<UserSong> songsPreviouslySynced) {
        SPSync.getInstance(getApplicationContext()).spSyncFetchAllSongsFromCloud(mUserId, mSPSyncPWD, mUserEmail,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // getString throws JSONException when the key is missing, which
                                // lands in the catch below and ends the upload without any
                                // notification.
                                String responseValue = response.getString("response");
                                if (!TextUtils.isEmpty(responseValue)) {
                                    // Maps the server string to a small code for the switch; any
                                    // value other than "100" or "400" stays -1 and falls through
                                    // both cases, so nothing further happens.
                                    int responseValueCode = -1;
                                    if (responseValue.equals("100")) {
                                        responseValueCode = 0;
                                    } else if (responseValue.equals("400")) {
                                        responseValueCode = 1;
                                    }
                                    switch (responseValueCode) {
                                        case 0:
                                            //success
                                            ArrayList<UserSong> songsToSync = new ArrayList<>();
                                            // Previously synced songs go first and are never
                                            // removed by the name filter below, because they
                                            // already have a server id to update.
                                            if (songsPreviouslySynced != null) {
                                                songsToSync.addAll(songsPreviouslySynced);
                                            }

                                            if (songsNeverSynced != null) {
                                                songsToSync.addAll(songsNeverSynced);
                                            }

                                            // Each entry of songList is itself an array whose
                                            // first element is the song name; only that element is
                                            // read.
                                            JSONArray songsArray = response.getJSONArray("songList");
                                            ArrayList<String> songNamesList = new ArrayList<>();
                                            int responseArrayLength = songsArray.length();
                                            for (int index = 0; index < responseArrayLength; index++) {
                                                songNamesList.add(songsArray.getJSONArray(index).getString(0));
                                            }

                                            // Only never-synced songs are checked against server
                                            // names; with a single previously synced song this
                                            // list is null and the loop is skipped.
                                            if(songsNeverSynced != null) {
                                                for (UserSong song : songsNeverSynced) {
                                                    if (songNamesList.contains(song.getSongName())) {
                                                        // Removes the song object from the merged list,
                                                        // leaving the other list untouched.
                                                        songsToSync.remove(song);
                                                    }
                                                }
                                            }

                                            // Hands the filtered list to the free-space check,
                                            // which decides whether any upload actually starts.
                                            getAvailableSpaceOnServerForSongs(songsToSync);

                                            break;
                                        case 1:
                                            //incorrect Email and Password
                                            handleIncorrectLoginCredentialResponse();
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }


    private void fetchSongsFromServer(JSONArray songsArray) {

    }

    /**
     * Second upload step: sums the bytes of recordings not yet on the server, sends that size in
     * kilobytes with the device id, and only on a "100" or "404" reply starts the song uploads and
     * then the folder uploads. A "400" reply ends in the credentials handler and "406" in the
     * de-registered handler.
     */
    private void getAvailableSpaceOnServerForSongs(final List<UserSong> songsList) {
        // Only recordings without a server id are counted, matching which ones
        // uploadRecordingsForSong will later send.
        long recordingSizeInBytes = getSizeToUpload(songsList);
        float recordingSizeInKb = 0.0f;
        if (recordingSizeInBytes > 0) {
            // The division happens on long values before the float assignment, so the fraction is
            // dropped: 1536 bytes gives 1 and then 1.0f, and anything under 1024 bytes gives 0.0f.
            recordingSizeInKb = recordingSizeInBytes / 1024;
        }

        // Device id comes from GlobalConfig; a "406" reply to this request is routed to
        // handleDeviceDeRegistered below.
        SPSync.getInstance(getApplicationContext()).getAvailableSpaceOnServer(mUserId, mSPSyncPWD, GlobalConfig.getDeviceId(), recordingSizeInKb,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject res) {
                        com.norrorio.swpad.support.Log.i("Available Space", "Response: " + res);
                        try {
                            String response = res.getString("response");
                            if (!TextUtils.isEmpty(response)) {
                                if (response.equals("400")) {
                                    handleIncorrectLoginCredentialResponse();
                                } else if (response.equals("406")) {
                                    handleDeviceDeRegistered();
                                } else {
                                    // These getString calls throw JSONException when a key is
                                    // absent, so a reply lacking any of the three skips the
                                    // uploads entirely through the catch below.
                                    String totalSpace = res.getString("totalSpace");
                                    String spaceUsed = res.getString("spaceUsed");
                                    String accountType = res.getString("accountType");

                                    // Codes other than these two, after 400 and 406 were handled
                                    // above, end the chain without uploading anything.
                                    if (response.equals("100") || response.equals("404")) {

                                        // Song requests are only queued here; folders are pushed
                                        // right after, without waiting for the song responses.
                                        uploadOrUpdateSongs(songsList);

                                        uploadFoldersOnServer();
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * Pushes every folder of the user: a folder with a server id is updated, one without is
     * created. The same null-or-empty test on the id is used as for songs.
     */
    private void uploadFoldersOnServer() {
        List<Folder> allFolders = SWPApplication.getDaoSession().getFolderDao().queryBuilder().where(FolderDao.Properties.UserId.eq(mUserId)).list();
        for (Folder folder : allFolders) {
            if (!TextUtils.isEmpty(folder.getSpSyncId())) {
                updateFolderOnServer(folder);
            } else {
                uploadFolderOnServer(folder);
            }
        }
    }

    /**
     * Returns total bytes of recording files still to upload, or 0 when external storage is not
     * ready. A file counts only if it exists at base/userId/localSongId/fileName and its recording
     * has no server id. Example: a song with a 2048-byte unsynced take and a synced take yields
     * 2048.
     */
    private long getSizeToUpload(List<UserSong> songsList) {
        long recordingSize = 0;
        if (GlobalConfig.isExternalStorageReady()) {
            File userRecordingsBaseDirectory = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + mUserId);
            for (UserSong song : songsList) {
                File recordingDirectory = new File(userRecordingsBaseDirectory, "" + song.getId());
                List<Recordings> allRecordingsList = song.getRecordings();
                for (Recordings rec : allRecordingsList) {
                    File recFile = new File(recordingDirectory, rec.getFileName());
                    if (recFile.exists() && (TextUtils.isEmpty(rec.getSpSyncRecordingID()))) {
                        recordingSize = recordingSize + recFile.length();
                    }
                }
            }
        }

        return recordingSize;
    }

    /**
     * Sets the total for the progress text and resets the count, then shows "Uploaded 0 of N"
     * before any request starts. Here only a null sync id routes to uploadSong, whereas the
     * earlier partitions test with TextUtils.isEmpty, so an empty-string id goes to
     * updateSongOnServer.
     */
    private void uploadOrUpdateSongs(List<UserSong> userSongsList) {
        numberOfSongsToSync = userSongsList.size();
        numberOfSongsSynced = 0;

        updateNotification();

        for (UserSong song : userSongsList) {
            if (song.getSpSyncId() != null) {
                updateSongOnServer(song);
            } else {
                uploadSong(song);
            }
        }
    }

    /**
     * Creates a song on the server from its local fields and content JSON. On a "100" reply it
     * stores the returned server id and a sync date, saves the row, counts the song, uploads its
     * recordings and refreshes the notification; "400" goes to the credentials handler and any
     * other reply is ignored.
     */
    private void uploadSong(final UserSong song) {
        //initialize parameters
        JSONObject params = new JSONObject();
        try {
            params.put("email", mUserEmail);
            params.put("password", mSPSyncPWD);
            params.put("userId", mUserId);
            // Surrounding spaces are trimmed and each slash becomes a colon before sending, so "
            // Rain/Sun " is sent as "Rain:Sun".
            String songTitle = song.getSongName().trim().replaceAll("/", ":");
            params.put("songName", songTitle);
            // Builds "author|coAuthor", each part falling back to the GlobalConfig default when
            // the song's own value is empty. The bar is added only when an author precedes it:
            // author empty, default "Ann", co-author "Bo" gives "Ann|Bo"; no author anywhere and
            // co-author "Bo" gives "Bo".
            String authorName = "";
            if (!TextUtils.isEmpty(song.getAuthor())) {
                authorName = authorName + song.getAuthor();
            } else if (!TextUtils.isEmpty(GlobalConfig.getAuthor())) {
                authorName = authorName + GlobalConfig.getAuthor();
            }
            if (!TextUtils.isEmpty(song.getCoAuthor())) {
                authorName = authorName + (!TextUtils.isEmpty(authorName) ? "|" : "") + song.getCoAuthor();
            } else if (!TextUtils.isEmpty(GlobalConfig.getCoAuthor())) {
                authorName = authorName + (!TextUtils.isEmpty(authorName) ? "|" : "") + GlobalConfig.getCoAuthor();
            }

            params.put("authorNames", authorName);

            // Dates are sent as day/month/year text; the same pattern is used when parsing server
            // dates during download, so both sides must keep it.
            SimpleDateFormat dateFormatter = getDateFormatter("dd/MM/yyyy");
            if (song.getStarted() != null) {
                params.put("dateStarted", dateFormatter.format(song.getStarted()));
            }
            if (song.getFinished() != null) {
                params.put("dateCompleted", dateFormatter.format(song.getFinished()));
            }

            // When neither the song nor GlobalConfig has a publisher the key is left out, whereas
            // updateSongOnServer always sends it, possibly empty.
            if (!TextUtils.isEmpty(song.getPublisher())) {
                params.put("publisher", song.getPublisher());
            } else if (!TextUtils.isEmpty(GlobalConfig.getPublisher())) {
                params.put("publisher", GlobalConfig.getPublisher());
            }

            if (!TextUtils.isEmpty(song.getKey())) {
                params.put("key", song.getKey());
            }

            if (!TextUtils.isEmpty(song.getTempo())) {
                params.put("tempo", song.getTempo());
            }

            if (!TextUtils.isEmpty(song.getNotes())) {
                params.put("notes", song.getNotes());
            }

            if (!TextUtils.isEmpty(song.getBpm())) {
                params.put("bpm", song.getBpm());
            }

            if (!TextUtils.isEmpty(song.getStyle())) {
                params.put("style", song.getStyle());
            }

            // A zero song id goes with every new-song upload; updates send the stored server id
            // instead.
            params.put("songId", "0");

            // Content JSON is built by jsonForSongContent; an empty string goes out if building it
            // failed.
            String songData = jsonForSongContent(song);
            params.put("songData", songData);

            Log.v("SyncDebug ", "song " + song);
            Log.v("SyncDebug ", "songData " + songData + "\n Escape " + StringEscapeUtils.escapeHtml(songData));

            SPSync.getInstance(getApplicationContext()).uploadSongToServer(params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    com.norrorio.swpad.support.Log.i("Song uploaded", "Song: " + song.getSongName() + "; Response: " + jsonObject);
                    if (jsonObject != null) {
                        try {
                            String response = jsonObject.getString("response");
                            switch (response) {
                                case "100":
                                    // Storing the server id and saving must come before
                                    // uploadRecordingsForSong, because each recording request
                                    // carries this id as its songId.
                                    String songId = jsonObject.getString("songId");
                                    song.setSpSyncId(songId);
                                    song.setSyncDate(new Date());

                                    SWPApplication.getDaoSession().update(song);
                                    //call recordings upload method
                                    numberOfSongsSynced++;

                                    uploadRecordingsForSong(song);
                                    updateNotification();
                                    break;
                                case "400":
                                    //login credential error
                                    handleIncorrectLoginCredentialResponse();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload as uploadSong plus the stored server id and an "Update Song" status, sent as an
     * update. "100" refreshes the id and sync date, counts the song, uploads its recordings and
     * refreshes the notification; "400" goes to the credentials handler; "102" clears the local
     * sync id, saves it and falls back to uploadSong, which then sends songId "0" and counts the
     * song only when that upload succeeds.
     */
    private void updateSongOnServer(final UserSong song) {
        //initialize parameters
        JSONObject params = new JSONObject();
        try {
            params.put("email", mUserEmail);
            params.put("password", mSPSyncPWD);
            params.put("userId", mUserId);
            String songTitle = song.getSongName().trim().replaceAll("/", ":");
            params.put("songName", songTitle);
            String authorName = "";
            if (!TextUtils.isEmpty(song.getAuthor())) {
                authorName = authorName + song.getAuthor();
            } else if (!TextUtils.isEmpty(GlobalConfig.getAuthor())) {
                authorName = authorName + GlobalConfig.getAuthor();
            }
            if (!TextUtils.isEmpty(song.getCoAuthor())) {
                authorName = authorName + (!TextUtils.isEmpty(authorName) ? "|" : "") + song.getCoAuthor();
            } else if (!TextUtils.isEmpty(GlobalConfig.getCoAuthor())) {
                authorName = authorName + (!TextUtils.isEmpty(authorName) ? "|" : "") + GlobalConfig.getCoAuthor();
            }

            params.put("authorNames", authorName);

            SimpleDateFormat dateFormatter = getDateFormatter("dd/MM/yyyy");

            if (song.getStarted() != null) {
                params.put("dateStarted", dateFormatter.format(song.getStarted()));
            }
            if (song.getFinished() != null) {
                params.put("dateCompleted", dateFormatter.format(song.getFinished()));
            }

            // Unlike uploadSong, publisher is always present here, as an empty string when neither
            // the song nor GlobalConfig provides one.
            String publisher = "";
            if (!TextUtils.isEmpty(song.getPublisher())) {
                publisher = publisher + song.getPublisher();
            } else if (!TextUtils.isEmpty(GlobalConfig.getPublisher())) {
                publisher = publisher + GlobalConfig.getPublisher();
            }

            params.put("publisher", publisher);

            if (!TextUtils.isEmpty(song.getKey())) {
                params.put("key", song.getKey());
            }

            if (!TextUtils.isEmpty(song.getTempo())) {
                params.put("tempo", song.getTempo());
            }

            if (!TextUtils.isEmpty(song.getNotes())) {
                params.put("notes", song.getNotes());
            }

            if (!TextUtils.isEmpty(song.getBpm())) {
                params.put("bpm", song.getBpm());
            }

            if (!TextUtils.isEmpty(song.getStyle())) {
                params.put("style", song.getStyle());
            }

            // Identifies the server-side song to change; the server may answer with a different
            // id, which replaces the stored one on success.
            params.put("songId", song.getSpSyncId());
            params.put("status", "Update Song");

            String songData = jsonForSongContent(song);
            params.put("songData", songData);

            SPSync.getInstance(getApplicationContext()).updateSongOnServer(params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    com.norrorio.swpad.support.Log.i("Song update", "Song: " + song.getSongName() + "; Response: " + jsonObject);
                    if (jsonObject != null) {
                        try {
                            String response = jsonObject.getString("response");
                            switch (response) {
                                case "100":
                                    String songId = jsonObject.getString("songId");
                                    song.setSpSyncId(songId);
                                    song.setSyncDate(new Date());

                                    SWPApplication.getDaoSession().update(song);
                                    //call recordings upload method
                                    numberOfSongsSynced++;

                                    uploadRecordingsForSong(song);

                                    updateNotification();
                                    break;
                                case "400":
                                    //login credential error
                                    handleIncorrectLoginCredentialResponse();
                                    break;
                                case "102":
                                    // Clearing the id and saving before uploadSong means that,
                                    // even if the new upload fails, the next sync treats the song
                                    // as never synced.
                                    song.setSpSyncId(null);
                                    song.update();

                                    uploadSong(song);

                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a fresh formatter on every call, so none is shared between the service worker, the
     * AsyncTasks and request callbacks; it uses the device's default locale and time zone.
     */
    private SimpleDateFormat getDateFormatter(String format) {
        return new SimpleDateFormat(format);
    }

    /**
     * Serializes the song into {"song":{words, phrases, font, rhymes, blocks, recordings}} and
     * returns it as text, or an empty string if a JSONException occurs. Words and phrases are
     * stored locally as Gson string arrays; for example wordsData ["love","rain"] becomes
     * [{"word":"love"},{"word":"rain"}]. parseXMLAndSaveSong and parseXmlAndUpdateSong read back
     * the matching XML elements.
     */
    private String jsonForSongContent(UserSong song) {
        String json = "";

        Gson gson = new Gson();
        JSONObject rootJsonObject = new JSONObject();
        try {
            JSONObject songJsonObject = new JSONObject();

            //word jsonarray
            JSONArray wordsJsonArray = new JSONArray();
            if (!TextUtils.isEmpty(song.getWordsData())) {
                String[] wordsArr = gson.fromJson(song.getWordsData(), String[].class);
                for(String word : wordsArr){
                    JSONObject wordJSONObject = new JSONObject();
                    wordJSONObject.put("word", word);

                    wordsJsonArray.put(wordJSONObject);
                }
            }
            // An empty words array is still written when the song has no words data, so the key is
            // always present.
            songJsonObject.put("words", wordsJsonArray);

            //phrases jsonarray
            JSONArray phrasesJsonArray = new JSONArray();
            if(!TextUtils.isEmpty(song.getPhrasesData())) {
                String[] phrasesArr = gson.fromJson(song.getPhrasesData(), String[].class);
                for(String phrase : phrasesArr){
                    JSONObject phObj = new JSONObject();
                    phObj.put("phrase", phrase);

                    phrasesJsonArray.put(phObj);
                }
            }
            songJsonObject.put("phrases", phrasesJsonArray);

            // Font is a fixed single entry regardless of the song's own font face and size fields,
            // which are only set from server XML.
            JSONArray fontJsonArray = new JSONArray();
            JSONObject fontObj = new JSONObject();
            fontObj.put("name", "Baskerville");
            fontObj.put("size", "17");
            fontJsonArray.put(fontObj);

            songJsonObject.put("font", fontJsonArray);

            //rhymes jsonobject
            JSONArray rhymesArray = new JSONArray();
            String rhymesString = song.getRhymesData();
            if(!TextUtils.isEmpty(rhymesString)){
                // Rhymes are stored locally as a Gson array of Rhymes; each becomes a keyword plus
                // a JSON array of its rhyme words.
                Rhymes[] arr = gson.fromJson(rhymesString, Rhymes[].class);
                for (Rhymes rhymes: arr) {
                    JSONObject rhymeObject = new JSONObject();
                    rhymeObject.put("keyword", rhymes.word);
                    rhymeObject.put("rhyme_words", new JSONArray(rhymes.rhymes));

                    rhymesArray.put(rhymeObject);
                }
            }
            songJsonObject.put("rhymes", rhymesArray);

            //blocks
            JSONArray songBlockArray = new JSONArray();
            // Blocks keep the order returned by getSongBlocks; on download, sort indexes are
            // reassigned from their order in the XML.
            List<SongBlock> blocks = song.getSongBlocks();
            for(SongBlock block : blocks){
                JSONObject blockObj = new JSONObject();
                blockObj.put("blockname", block.getTitle());
                // Chords written as [Am] are sent as $#Am$#; decodedBlockText reverses this when
                // the XML comes back.
                String encodedBlockText = encodedBlockText(block.getContent());
                blockObj.put("text", encodedBlockText);

                songBlockArray.put(blockObj);
            }
            songJsonObject.put("blocks", songBlockArray);

            //recordings
            JSONArray recordingsJsonArray = new JSONArray();
            List<Recordings> recordingsList = song.getRecordings();
            for(Recordings record : recordingsList){
                // Path is base/song's userId/local song id/file name, the same layout used by the
                // recording upload and download code.
                File file = new File(Environment.getExternalStorageDirectory(),  "Songwriter's_Pad/" + song.getUserId() + "/" + song.getId() + "/" + record.getFileName());
                String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().getPath());
                // Uses the same "song name - take title.extension" form as the recordingName in
                // uploadRecordingsForSong, for example "Rain - Take 1.m4a"; with no extension the
                // name ends in a bare dot.
                String recordingName = song.getSongName() + " - " + record.getTitle() + "." + extension;
                JSONObject recordingObject = new JSONObject();
                recordingObject.put("recording", recordingName);
                recordingsJsonArray.put(recordingObject);
            }
            songJsonObject.put("recordings", recordingsJsonArray);

            //result
            rootJsonObject.put("song", songJsonObject);

            json = rootJsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Turns each bracketed chord into dollar-hash form and leaves other bracketed text alone.
     * Example: "[Am]hello [verse]" becomes "$#Am$#hello [verse]", since Am is a root plus the "m"
     * quality and "verse" starts with no root note. Empty or null input returns an empty string.
     */
    private String encodedBlockText(String blockText) {
        if(TextUtils.isEmpty(blockText)){
            return "";
        }

        String text = blockText;

        // Captures the text after an opening bracket up to, but not including, the next closing
        // bracket; an unclosed bracket captures to the end of the text, and that capture fails the
        // later literal "[...]" replace.
        final Pattern regExPattern = Pattern.compile("\\[([^\\]]+)");
        final Matcher matcher = regExPattern.matcher(text);
        final List<String> tags = new ArrayList<>();
        int pos = -1;
        // Each search restarts one character after the previous match start, so every opening
        // bracket is visited once; repeated chords are collected more than once, and the later
        // replace of a repeat finds nothing left to change.
        while (matcher.find(pos + 1)) {
            pos = matcher.start();

            String chord = matcher.group(1);
            tags.add(chord);
        }

        for(String chord : tags){
            if(isChordValid(chord)) {
                String oldText = "[" + chord + "]";
                String newText = "$#" + chord + "$#";

                // String.replace swaps every literal occurrence at once, so one pass per distinct
                // chord covers the whole block.
                text = text.replace(oldText, newText);
            }
        }

        return text;
    }

    /**
     * Reverses encodedBlockText: each $#X$# whose X is a valid chord becomes [X]. The lazy pattern
     * also captures the plain text between two chord markers, which isChordValid then rejects.
     * Example: "$#Am$#la $#G$#" collects "Am", "la " and "G" and yields "[Am]la [G]".
     */
    private String decodedBlockText(String block) {
        String replacedBlock = block;

        // The markers are quoted because "$" is special in regular expressions; the captured chord
        // text is not.
        String regEx = Pattern.quote("$#") + "(.*?)" + Pattern.quote("$#");

        Pattern sPattern = Pattern.compile(regEx);
        Matcher matcher = sPattern.matcher(replacedBlock);
        final List<String> tags = new ArrayList<>();
        int pos = -1;
        while (matcher.find(pos + 1)) {
            pos = matcher.start();

            String chord = matcher.group(1);
            tags.add(chord);
        }

        for (String tag : tags) {
            if(isChordValid(tag)) {
                // The tag is placed into the pattern unquoted; only tags that passed isChordValid
                // get here, and they consist of note letters, digits, "#", "/" and lowercase
                // quality letters, which match literally.
                String pattern = "\\$#" + tag + "\\$#";
                replacedBlock = replacedBlock.replaceAll(pattern, "[" + tag + "]");
            }
        }

        return replacedBlock;
    }

    /**
     * Accepts a trimmed root note, optionally followed by a quality prefix, optionally followed by
     * a slash bass that must equal the remainder exactly. Lists are sorted longest first so the
     * longest prefix wins. Example: "C#m7/E" takes root "C#" not "C", then quality "m7" not "m",
     * leaving "/E", which is a listed bass, so it returns true; "Cx" leaves "x", matches nothing,
     * and returns false.
     */
    private boolean isChordValid(String chord) {
        String tag = chord.trim();

        // Lazy one-time setup; the lists are reused by every later call on this service instance.
        if(rootNoteList == null) {
            rootNoteList = new ArrayList<>(Arrays.asList("C", "C#", "Db", "D", "D#", "Eb", "E", "F", "F#", "Gb", "G", "G#", "Ab", "A", "A#", "Bb", "B", "Cb"));
            qualityList = new ArrayList<>(Arrays.asList("maj", "m", "sus2", "sus4", "5", "7", "7sus4", "m7", "maj7", "dim", "aug", "9/13"));
            slashBassList = new ArrayList<>(Arrays.asList("/C", "/C#", "/Db", "/D", "/D#", "/Eb", "/E", "/F", "/F#", "/Gb", "/G", "/G#", "/Ab", "/A", "/A#", "/Bb", "/B", "/Cb"));

            // longest first, so that e.g. "C#" is matched before "C"
            StringLengthComparator lengthComparator = new StringLengthComparator();
            Collections.sort(rootNoteList, lengthComparator);
            Collections.sort(qualityList, lengthComparator);
            Collections.sort(slashBassList, lengthComparator);
        }

        // A blank or whitespace-only tag is rejected before any list is consulted.
        if(tag.length() == 0){
            return false;
        } else {
            boolean rootNoteFound = false;
            for(String rootNote : rootNoteList){
                if(tag.startsWith(rootNote)){
                    // replaceFirst treats the note as a regular expression, but notes contain only
                    // letters and "#", and since the tag starts with the note the first match is
                    // that prefix.
                    tag = tag.replaceFirst(rootNote, "");

                    rootNoteFound = true;
                    break;
                }
            }

            if(!rootNoteFound){
                return false;
            } else {
                // A bare root such as "G" is a complete chord.
                if(TextUtils.isEmpty(tag)) {
                    return true;
                }

                boolean qualityFound = false;
                for(String quality : qualityList){
                    // As with the root, startsWith guarantees replaceFirst removes the leading
                    // quality; "9/13" contains no regex-special characters.
                    if(!TextUtils.isEmpty(quality) && tag.startsWith(quality)){
                        tag = tag.replaceFirst(quality, "");

                        qualityFound = true;
                        break;
                    }
                }

                if(TextUtils.isEmpty(tag)){
                    return true;
                } else {
                    boolean slashBassFound = false;
                    for(String slashBass : slashBassList){
                        // The bass must be the entire remainder, so "C/Ex" fails even though it
                        // starts with "/E".
                        if(!TextUtils.isEmpty(slashBass) && tag.equals(slashBass)){
                            slashBassFound = true;
                            break;
                        }
                    }

                    if(qualityFound || slashBassFound){
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Orders strings by descending length, then alphabetically for equal lengths, so each sort is
     * deterministic. Example for qualities: "7sus4" first, then "9/13", "maj7", "sus2", "sus4",
     * then "aug", "dim", "maj", then "m7", then "5", "7", "m".
     */
    private class StringLengthComparator implements Comparator<String> {
        @Override
        public int compare(String x, String y) {
            return x.length() > y.length() ? -1 : x.length() < y.length() ? 1 : x.compareTo(y);
        }
    }

    /**
     * Uploads each recording of the song that has no server id yet, whose file exists in the
     * song's folder and whose file name yields a non-empty extension; anything else is skipped
     * silently. The file goes under the "record" form field, and a "100" reply stores the returned
     * recordingId so later syncs skip it. The song must already have its server id set.
     */
    private void uploadRecordingsForSong(final UserSong song) {
        File recordingDirectory = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + mUserId + "/" + song.getId());

        List<Recordings> allRecordings = song.getRecordings();
        for(final Recordings recordings : allRecordings) {
            if (TextUtils.isEmpty(recordings.getSpSyncRecordingID())) {
                final File recordingFile = new File(recordingDirectory, recordings.getFileName());
                //upload one recording to server
                if (recordingFile.exists()) {

                    String extension = MimeTypeMap.getFileExtensionFromUrl(recordingFile.toURI().getPath());
                    if (!TextUtils.isEmpty(extension)) {

                        JSONObject params = new JSONObject();
                        try {
                            params.put("email", mUserEmail);
                            params.put("password", mSPSyncPWD);
                            params.put("userId", mUserId);
                            // Same naming as jsonForSongContent, so the server-side recording name
                            // matches the entry listed in the song data.
                            params.put("recordingName", song.getSongName() + " - " + recordings.getTitle() + "." + extension);
                            params.put("songName", song.getSongName());
                            // Taken from the song after the upload or update callback stored it,
                            // which is why this method runs only from those success paths.
                            params.put("songId", song.getSpSyncId());
                            params.put("loginType", "swp");

                            SPSync.getInstance(getApplicationContext()).uploadRecordingToServer(params, "record", recordingFile, new Response.Listener() {
                                @Override
                                public void onResponse(Object object) {
                                    com.norrorio.swpad.support.Log.i("rec Upload finished", "Song: " + song.getSongName() + " ; Recording name: " + recordings.getTitle() + " ; response: " + object);

                                    try {
                                        // The listener is raw, so the reply arrives as an Object;
                                        // it is expected to be the response body as a String and
                                        // is parsed here, and anything that is not valid JSON ends
                                        // in the catch.
                                        JSONObject response = new JSONObject((String)object);
                                        String serverResponse = response.getString("response");
                                        if(!TextUtils.isEmpty(serverResponse)) {
                                            switch (serverResponse) {
                                                case "100":
                                                    String recordingId = response.getString("recordingId");
                                                    recordings.setSpSyncRecordingID(recordingId);
                                                    SWPApplication.getDaoSession().update(recordings);
                                                    break;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a folder on the server with its song membership, index and last edit date. Both
     * "100" and "104" replies carry a folderId that is stored locally, so a folder the server
     * already has is linked rather than duplicated; "400" goes to the credentials handler.
     */
    private void uploadFolderOnServer(final Folder folder) {
        //create params
        String songData = songDataForFolder(folder);
        Date modifiedDate = folder.getModifiedDate();
        // A folder without a modified date gets the current time, and it is saved before sending
        // so the local row and the sent lastEdit agree.
        if (modifiedDate == null) {
            modifiedDate = new Date();
            folder.setModifiedDate(modifiedDate);

            SWPApplication.getDaoSession().update(folder);
        }
        // Only the day survives the dd/MM/yyyy format, so two edits on the same day send the same
        // lastEdit.
        String lastEdit = getDateFormatter("dd/MM/yyyy").format(modifiedDate);
        String folderIndex = String.valueOf(folder.getFolderIndex());

        JSONObject params = new JSONObject();
        try {
            params.put("email", mUserEmail);
            params.put("password", mSPSyncPWD);
            params.put("userId", mUserId);
            params.put("index", folderIndex);
            params.put("songData", songData);
            params.put("folderName", folder.getFolderName());
            params.put("lastEdit", lastEdit);

            SPSync.getInstance(getApplicationContext()).spSyncUploadFolder(params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    com.norrorio.swpad.support.Log.i("Folder upload", "Response: " + jsonResponse);
                    if (jsonResponse != null) {
                        try {
                            String responseStatus = jsonResponse.getString("response");
                            if (!TextUtils.isEmpty(responseStatus)) {
                                switch (responseStatus) {
                                    case "100":
                                        String folderId = jsonResponse.getString("folderId");
                                        folder.setSpSyncId(folderId);
                                        SWPApplication.getDaoSession().update(folder);
                                        break;
                                    case "104":
                                        String folderIdDuplicate = jsonResponse.getString("folderId");
                                        folder.setSpSyncId(folderIdDuplicate);
                                        SWPApplication.getDaoSession().update(folder);
                                        break;
                                    case "400":
                                        handleIncorrectLoginCredentialResponse();
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same payload as uploadFolderOnServer plus the stored server folderId. A "102" reply deletes
     * the folder locally; "400" goes to the credentials handler; "100" and "101" are recognized
     * but change nothing locally.
     */
    private void updateFolderOnServer(final Folder folder) {
        //create params
        String songData = songDataForFolder(folder);
        Date modifiedDate = folder.getModifiedDate();
        if (modifiedDate == null) {
            modifiedDate = new Date();
            folder.setModifiedDate(modifiedDate);

            SWPApplication.getDaoSession().update(folder);
        }

        String lastEdit = getDateFormatter("dd/MM/yyyy").format(modifiedDate);
        String folderIndex = String.valueOf(folder.getFolderIndex());

        JSONObject params = new JSONObject();
        try {
            params.put("email", mUserEmail);
            params.put("password", mSPSyncPWD);
            params.put("userId", mUserId);
            params.put("index", folderIndex);
            params.put("songData", songData);
            params.put("folderName", folder.getFolderName());
            params.put("lastEdit", lastEdit);
            params.put("folderId", folder.getSpSyncId());

            SPSync.getInstance(getApplicationContext()).spSyncUpdateFolder(params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    com.norrorio.swpad.support.Log.i("Folder update", "Response: " + jsonResponse);
                    if (jsonResponse != null) {
                        try {
                            String responseStatus = jsonResponse.getString("response");
                            if (!TextUtils.isEmpty(responseStatus)) {
                                // Maps the reply string to an action code first; codes without a
                                // matching case in the second switch, including "100" and "101",
                                // fall through with no effect.
                                int folderAction = -1;
                                switch (responseStatus) {
                                    case "100":
                                        folderAction = 0;
                                        break;
                                    case "101":
                                        folderAction = 1;
                                        break;
                                    case "102":
                                        folderAction = 2;
                                        break;
                                    case "400":
                                        folderAction = 3;
                                        break;
                                }
                                switch (folderAction) {
                                    case 2:
                                        //folder deleted
                                        SWPApplication.getDaoSession().getFolderSongsDao().queryBuilder().where(FolderSongsDao.Properties.FolderId.eq(folder.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                                        SWPApplication.getDaoSession().getFolderDao().delete(folder);
                                        break;
                                    case 3:
                                        //incorrect email and password
                                        handleIncorrectLoginCredentialResponse();
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the recording list of a song that has a server id; on a "100" reply the
     * list is handed to checkAndDownloadRecordingsFromJsonResponse. The request is asynchronous,
     * so its downloads may finish after the calling download task has already broadcast
     * completion.
     */
    private void fetchRecordingsInfoForSong(final UserSong song) {
        JSONObject params = new JSONObject();
        try {
            params.put("email", mUserEmail);
            params.put("password", mSPSyncPWD);
            params.put("userId", mUserId);
            params.put("songId", song.getSpSyncId());

            SPSync.getInstance(getApplicationContext()).fetchRecordingInfoForSong(params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonResponse) {
                    com.norrorio.swpad.support.Log.i("Rec Response", "Song: " + song.getSongName() + "; Response: " + jsonResponse);

                    if (jsonResponse != null) {
                        try {
                            String responseStatus = jsonResponse.getString("response");
                            if (!TextUtils.isEmpty(responseStatus)) {
                                if (responseStatus.equals("100")) {
                                    JSONArray recordingsJsonArray = jsonResponse.getJSONArray("recordings");
                                    checkAndDownloadRecordingsFromJsonResponse(song, recordingsJsonArray);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches each server recording to a local row by song and recording server id. A matched row
     * gets its title refreshed and its file downloaded only if the file is missing; an unmatched
     * one is downloaded and then inserted as a new row. Each download runs in its own
     * DownloadRecordingFileTask.
     */
    private void checkAndDownloadRecordingsFromJsonResponse(UserSong song, JSONArray jsonArray) {
        RecordingsDao dao = SWPApplication.getDaoSession().getRecordingsDao();
        // "x" is a placeholder, replaced per recording through setParameter
        Query<Recordings> query = dao.queryBuilder().where(RecordingsDao.Properties.SongId.eq(song.getId()), RecordingsDao.Properties.SpSyncRecordingID.eq("x")).build();

        if (jsonArray != null) {
            int arrayLength = jsonArray.length();
            for (int i = 0; i < arrayLength; i++) {
                try {
                    JSONObject recordingObj = jsonArray.getJSONObject(i);
                    String spSyncId = recordingObj.getString("id");
                    String recordingName = recordingObj.getString("name");
                    // Derives the take title from the server name: strip the audio extensions,
                    // split on "-", keep the last piece trimmed. Example: "Rain - Take 1.m4a"
                    // becomes "Take 1"; a song name containing "-" still yields only the final
                    // piece.
                    String takeName = recordingName.replaceAll(".m4a", "").replaceAll(".wav", "");
                    String[] takeSplit = takeName.split("-");
                    if (takeSplit != null && takeSplit.length > 0) {
                        takeName = takeSplit[takeSplit.length - 1].trim();
                    }
                    String recordingUrl = recordingObj.getString("url");

                    // Index 1 is the second condition of the compiled query, the recording server
                    // id; the song id condition stays fixed for the whole loop.
                    query.setParameter(1, spSyncId);

                    List<Recordings> resultList = query.list();
                    if (resultList != null && resultList.size() > 0) {
                        //recording exists
                        Recordings recordings = resultList.get(0);
                        if (!recordings.getTitle().equals(takeName)) {
                            //update db
                            recordings.setTitle(takeName);
                            dao.update(recordings);
                        }

                        File recFile = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + song.getUserId() + "/"
                                + song.getId() + "/" + recordings.getFileName());

                        if(!recFile.exists()) {
                            //download
                            new DownloadRecordingFileTask(song, recordingUrl, recordingName, spSyncId, false).execute();
                        }
                    } else {
                        //download recording and create a entry in  database
                        new DownloadRecordingFileTask(song, recordingUrl, recordingName, spSyncId, true).execute();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed entry stops the loop, so the recordings after it are not
                    // processed in this run.
                    break;
                }
            }
        }
    }

    /**
     * Builds {"songsData":[{"lastEdit":...,"songName":...}]} for the folder's songs and returns it
     * as text, or an empty string on JSONException. Songs are identified by name only;
     * iterateAndUpdateFolders matches names back to local songs on download. Example: one song
     * "Rain" edited on 3 May 2021 gives [{"lastEdit":"03/05/2021","songName":"Rain"}].
     */
    private String songDataForFolder(Folder folder) {
        String songData = "";
        JSONObject songDataJsonObject = new JSONObject();
        JSONArray songsArray = new JSONArray();

        List<FolderSongs> folderSongsList = SWPApplication.getDaoSession().getFolderSongsDao().queryBuilder().where(FolderSongsDao.Properties.FolderId.eq(folder.getId())).list();
        SimpleDateFormat dateFormatter = getDateFormatter("dd/MM/yyyy");
        try {
            for (FolderSongs folderSongs : folderSongsList) {
                UserSong song = folderSongs.getUserSong();
                JSONObject songInfoObject = new JSONObject();
                if (song.getModifiedDate() != null) {
                    songInfoObject.put("lastEdit", dateFormatter.format(song.getModifiedDate()));
                } else {
                    Date lastEdit = new Date();
                    songInfoObject.put("lastEdit", dateFormatter.format(lastEdit));

                    song.setModifiedDate(lastEdit);
                    song.update();
                }

                songInfoObject.put("songName", song.getSongName());

                songsArray.put(songInfoObject);
            }

            songDataJsonObject.put("songsData", songsArray);
            songData = songDataJsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return songData;
    }

    /**
     * Removes the upload progress notification and broadcasts a password-expired event for the app
     * to react to. It runs once per request that got a "400" reply, so one sync can broadcast it
     * several times.
     */
    private void handleIncorrectLoginCredentialResponse() {
        updateNotificationForInvalidCredentials();

        Intent incorrectPasswordIntent = new Intent(GlobalConfig.APPLICATION_BROADCAST_INTENT_ID);
        incorrectPasswordIntent.putExtra("type", GlobalConfig.BROADCAST_PASSWORD_EXPIRED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(incorrectPasswordIntent);

    }

    /**
     * Same as the credentials handler, but broadcasts the device de-registered type; reached only
     * from the free-space reply "406".
     */
    private void handleDeviceDeRegistered() {
        updateNotificationForInvalidCredentials();

        Intent deviceDeRegisteredIntent = new Intent(GlobalConfig.APPLICATION_BROADCAST_INTENT_ID);
        deviceDeRegisteredIntent.putExtra("type", GlobalConfig.BROADCAST_DEVICE_DE_REGISTERED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(deviceDeRegisteredIntent);
    }

    /**
     * Rebuilds the upload notification from the two counters, for example "Uploaded 2 of 5";
     * because the id is fixed, each call replaces the earlier notification.
     */
    private void updateNotification() {
        String notificationText = "Uploaded " + numberOfSongsSynced + " of " + numberOfSongsToSync;

        Notification syncNotification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("SongWriter Pad Sync")
                .setContentText(notificationText)
                .setTicker("Notification!")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .build();

        notificationManager.notify(SYNC_UPLOAD_NOTIFICATION_ID, syncNotification);

    }

    /**
     * Cancels only the upload notification; download notifications are left as they are.
     */
    private void updateNotificationForInvalidCredentials() {
        notificationManager.cancel(SYNC_UPLOAD_NOTIFICATION_ID);
    }

    /**
     * Shows the download status under SYNC_DOWNLOAD_NOTIFICATION_ID; while not finished the
     * progress bar is indeterminate, and with finished true the zero-maximum progress hides the
     * bar.
     */
    private void updateNotificationForDownload(String notificationText, boolean finished) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("SongWriter Pad Sync")
                .setContentText(notificationText)
                .setTicker("Notification!")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setProgress(0, 0, !finished)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon);

        Notification syncNotification = builder.build();
        notificationManager.notify(SYNC_DOWNLOAD_NOTIFICATION_ID, syncNotification);
    }

    /**
     * Same as updateNotificationForDownload but posted under SYNC_DOWNLOAD_SINGLE_NOTIFICATION_ID.
     */
    private void updateNotificationForSingleDownload(String notificationText, boolean finished) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle("SongWriter Pad Sync")
                .setContentText(notificationText)
                .setTicker("Notification!")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setProgress(0, 0, !finished)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon);

        Notification syncNotification = builder.build();
        notificationManager.notify(SYNC_DOWNLOAD_SINGLE_NOTIFICATION_ID, syncNotification);
    }

    /**
     * Runs the full download in doInBackground as a strict sequence of blocking calls: refresh
     * every synced song, fetch new songs by id check, then merge folders. Progress values 1 to 4
     * mark the stages and are turned into notification text in onProgressUpdate; completion is
     * broadcast in onPostExecute. Recording downloads started along the way are separate tasks and
     * may still be running then.
     */
    private class DownloadAllTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            List<UserSong> allSongs = SWPApplication.getDaoSession().getUserSongDao().queryBuilder().where(UserSongDao.Properties.UserId.eq(mUserId)).list();
            ArrayList<UserSong> songsToSync = new ArrayList<>();
            // Only songs with a server id are refreshed; local-only songs are left untouched by a
            // download.
            for(UserSong song : allSongs) {
                if (!TextUtils.isEmpty(song.getSpSyncId())) {
                    songsToSync.add(song);
                }
            }

            publishProgress(1);
            for (UserSong song : songsToSync) {
                updateSongFromServer(song);
            }
            publishProgress(2);

            // Receives the same song objects; any whose sync id was cleared by a "102" reply
            // during the refresh loop now fail the empty check in checkForAllNewSongs and are left
            // out of the id list.
            checkForAllNewSongs(songsToSync);
            publishProgress(3);

            fetchFoldersFromCloud();
            publishProgress(4);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            int progressType = values[0];
            switch (progressType) {
                case 1:
                    updateNotificationForDownload("Syncing existing songs", false);
                    break;
                case 2:
                    updateNotificationForDownload("Downloading new songs", false);
                    break;
                // Stage 3 leaves the "Downloading new songs" text in place while folders are
                // fetched.
                case 3:
                    break;
                case 4:
                    updateNotificationForDownload("Downloading finished", true);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Tells listeners that songs and folders may have changed; sent even if every request
            // failed, since failures are only logged.
            Intent syncBroadcast = new Intent(GlobalConfig.BROADCAST_INTENT_ACTION);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncBroadcast);
        }
    }

    /**
     * Refreshes one song by its local id in the background. If no row exists, no progress is
     * published, but onPostExecute still sends the single-download broadcast.
     */
    private class DownloadSingleSongTask extends AsyncTask<Void, Integer, Void> {
        private long localSongId;

        public DownloadSingleSongTask(long songId) {
            this.localSongId = songId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Loaded here on the background thread rather than in onHandleIntent; a null result
            // skips both progress stages.
            UserSong songToSync = SWPApplication.getDaoSession().getUserSongDao().load(localSongId);
            if (songToSync != null) {
                publishProgress(1);

                updateSongFromServer(songToSync);

                publishProgress(2);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            int progressType = values[0];
            switch (progressType) {
                case 1:
                    updateNotificationForDownload("Downloading song from cloud", false);
                    break;
                case 2:
                    updateNotificationForDownload("Song synced", true);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Intent syncBroadcast = new Intent(GlobalConfig.BROADCAST_INTENT_SINGLE_DOWNLOAD);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncBroadcast);
        }
    }

    /**
     * Posts the local song to the "xmlGenerate" action with a blocking Apache HTTP call and
     * applies the server's reply to the local row; it must run off the main thread, as it does
     * inside the download tasks. "105" and "103" overwrite local content and metadata from the
     * server, with "103" also renaming the song; "102" clears the local sync id; other replies
     * change nothing. Network and JSON errors are only logged.
     */
    private void updateSongFromServer(final UserSong song) {
        //initialize parameters
        final HttpClient httpClient = new DefaultHttpClient();
        final String url = SPSync.getActionUrl("xmlGenerate");
        final HttpPost httpPost = new HttpPost(url);

        // The body is the JSON text of params, not form fields, matching this header.
        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

        try {
            JSONObject params = new JSONObject();
            params.put("email", mUserEmail);
            params.put("password", mSPSyncPWD);
            params.put("userId", mUserId);
            // Same title, author, date and publisher rules as updateSongOnServer, so the server
            // receives what an upload would send.
            String songTitle = song.getSongName().trim().replaceAll("/", ":");
            params.put("songName", songTitle);
            String authorName = "";
            if (!TextUtils.isEmpty(song.getAuthor())) {
                authorName = authorName + song.getAuthor();
            } else if (!TextUtils.isEmpty(GlobalConfig.getAuthor())) {
                authorName = authorName + GlobalConfig.getAuthor();
            }
            if (!TextUtils.isEmpty(song.getCoAuthor())) {
                authorName = authorName + (!TextUtils.isEmpty(authorName) ? "|" : "") + song.getCoAuthor();
            } else if (!TextUtils.isEmpty(GlobalConfig.getCoAuthor())) {
                authorName = authorName + (!TextUtils.isEmpty(authorName) ? "|" : "") + GlobalConfig.getCoAuthor();
            }

            params.put("authorNames", authorName);

            SimpleDateFormat dateFormatter = getDateFormatter("dd/MM/yyyy");
            if (song.getStarted() != null) {
                params.put("dateStarted", dateFormatter.format(song.getStarted()));
            }
            if (song.getFinished() != null) {
                params.put("dateCompleted", dateFormatter.format(song.getFinished()));
            }

            String publisher = "";
            if (!TextUtils.isEmpty(song.getPublisher())) {
                publisher = publisher + song.getPublisher();
            } else if (!TextUtils.isEmpty(GlobalConfig.getPublisher())) {
                publisher = publisher + GlobalConfig.getPublisher();
            }

            params.put("publisher", publisher);

            if (!TextUtils.isEmpty(song.getKey())) {
                params.put("key", song.getKey());
            }

            if (!TextUtils.isEmpty(song.getTempo())) {
                params.put("tempo", song.getTempo());
            }

            if (!TextUtils.isEmpty(song.getNotes())) {
                params.put("notes", song.getNotes());
            }

            if (!TextUtils.isEmpty(song.getBpm())) {
                params.put("bpm", song.getBpm());
            }

            if (!TextUtils.isEmpty(song.getStyle())) {
                params.put("style", song.getStyle());
            }

            params.put("songId", song.getSpSyncId());

            String songData = jsonForSongContent(song);
            params.put("songData", songData);

            StringEntity stringEntity = new StringEntity(params.toString());
            httpPost.setEntity(stringEntity);

            HttpResponse response = httpClient.execute(httpPost);
            String responseString = EntityUtils.toString(response.getEntity());
            // The body has already been read into responseString, so the connection manager can be
            // shut down before the reply is parsed.
            httpClient.getConnectionManager().shutdown();
            com.norrorio.swpad.support.Log.i("cloud update", "Response: " + responseString);

            if (responseString != null) {
                JSONObject jsonResponse = new JSONObject(responseString);
                String responseValue = jsonResponse.getString("response");
                if (!TextUtils.isEmpty(responseValue)) {
                    switch (responseValue) {
                        // The two codes share one path; the check below lets only "103" take the
                        // server's song name first.
                        case "105":
                        case "103":
                            if(responseValue.equals("103")) {
                                String updatedSongName = jsonResponse.getString("songName");
                                song.setSongName(updatedSongName);
                            }

                            //update song data
                            String songXML = jsonResponse.getString("Data");
                            // Replaces blocks in the database and sets words, phrases, rhymes and
                            // font on the entity; those entity fields are saved by song.update
                            // further down.
                            parseXmlAndUpdateSong(songXML, song);

                            if (!jsonResponse.isNull("authorNames")) {
                                String authorNames = jsonResponse.getString("authorNames");
                                if (!TextUtils.isEmpty(authorNames)) {
                                    // Server names use the same bar-separated form sent up:
                                    // "Ann|Bo" sets author Ann and co-author Bo, "Ann" sets only
                                    // the author and leaves any co-author unchanged.
                                    if (authorNames.contains("|")) {
                                        String[] authorNamesArray = authorNames.split("\\|");
                                        song.setAuthor(authorNamesArray[0]);
                                        if (authorNamesArray.length > 1) {
                                            song.setCoAuthor(authorNamesArray[1]);
                                        }
                                    } else {
                                        song.setAuthor(authorNames);
                                    }
                                }
                            }

                            if (!jsonResponse.isNull("key")) {
                                String keyInfo = jsonResponse.getString("key");
                                if (!TextUtils.isEmpty(keyInfo)) {
                                    song.setKey(keyInfo);
                                }
                            }

                            // getString throws when the key is missing, which skips the rest of
                            // this case, including the save; the isNull test matters because
                            // org.json returns JSON null as the text "null", which would otherwise
                            // be stored.
                            String publisherInfo = jsonResponse.getString("publisher");
                            if (!jsonResponse.isNull("publisher") && !TextUtils.isEmpty(publisherInfo)) {
                                song.setPublisher(publisherInfo);
                            }

                            String tempo = jsonResponse.getString("tempo");
                            if (!jsonResponse.isNull("tempo") && !TextUtils.isEmpty(tempo)) {
                                song.setTempo(tempo);
                            }

                            // Dates must be day/month/year as sent by uploads; a value that fails
                            // to parse is logged and the local date is kept.
                            SimpleDateFormat dateFormat = getDateFormatter("dd/MM/yyyy");

                            String dateStartedString = jsonResponse.getString("dateStarted");
                            if (!jsonResponse.isNull("dateStarted") && !TextUtils.isEmpty(dateStartedString)) {
                                try {
                                    Date startedDate = dateFormat.parse(dateStartedString);
                                    if (startedDate != null) {
                                        song.setStarted(startedDate);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            String finishedDateString = jsonResponse.getString("dateCompleted");
                            if (!jsonResponse.isNull("dateCompleted") && !TextUtils.isEmpty(finishedDateString)) {
                                try {
                                    Date dateCompleted = dateFormat.parse(finishedDateString);
                                    if (dateCompleted != null) {
                                        song.setFinished(dateCompleted);
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            String notes = jsonResponse.getString("notes");
                            if (!jsonResponse.isNull("notes") && !TextUtils.isEmpty(notes)) {
                                song.setNotes(notes);
                            }

                            String bpm = jsonResponse.getString("bpm");
                            if (!jsonResponse.isNull("bpm") && !TextUtils.isEmpty(bpm)) {
                                song.setBpm(bpm);
                            }

                            String style = jsonResponse.getString("style");
                            if (!jsonResponse.isNull("style") && !TextUtils.isEmpty(style)) {
                                song.setStyle(style);
                            }

                            // Modified and sync dates are set to the same instant, since the song
                            // now holds the server's content.
                            song.setModifiedDate(new Date());
                            song.setSyncDate(song.getModifiedDate());
                            song.update();

                            // Runs only after the song row is saved, so recordings are attached to
                            // the refreshed song.
                            fetchRecordingsInfoForSong(song);
                            break;
                        case "102":
                            // With the id cleared, the next upload treats the song as never synced
                            // and creates it on the server again.
                            song.setSpSyncId(null);
                            song.update();
                            break;
                    }
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the server ids of the known synced songs to "checkSongForIds" in a blocking post and
     * hands the returned "songs" object to parseSongsXMLResponseForCheckSongIds for local
     * creation. For ids "12" and "40" the songIds field is the text {"ids":[12,40]}. Errors are
     * only logged.
     */
    private void checkForAllNewSongs(final List<UserSong> songsToSync) {
        final HttpClient httpClient = new DefaultHttpClient();
        final String url = SPSync.getActionUrl("checkSongForIds");
        final HttpPost httpPost = new HttpPost(url);

        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

        JSONObject params = new JSONObject();

        try {
            params.put("email", mUserEmail);
            params.put("password", mSPSyncPWD);
            params.put("userId", mUserId);

            JSONArray songIdsArray = new JSONArray();
            for (UserSong song : songsToSync) {
                if (!TextUtils.isEmpty(song.getSpSyncId())) {
                    // Server ids are sent as numbers, so each stored id must be numeric text.
                    songIdsArray.put(Long.parseLong(song.getSpSyncId()));
                }
            }

            JSONObject songIds = new JSONObject();
            songIds.put("ids", songIdsArray);

            // The ids object is embedded as a JSON string value, not as a nested object.
            params.put("songIds", songIds.toString());

            HttpEntity entity = new StringEntity(params.toString());
            httpPost.setEntity(entity);

            HttpResponse response = httpClient.execute(httpPost);
            String responseString = EntityUtils.toString(response.getEntity());
            httpClient.getConnectionManager().shutdown();
            com.norrorio.swpad.support.Log.i("Check songs", "Response: " + responseString);

            if (!TextUtils.isEmpty(responseString)) {
                JSONObject responseJson = new JSONObject(responseString);
                if (responseJson != null) {
                    String responseStatus = responseJson.getString("response");
                    // Only "100" carries songs; any other status leaves the local database
                    // unchanged.
                    switch (responseStatus) {
                        case "100":
                            JSONObject songsFromServer = responseJson.getJSONObject("songs");
                            parseSongsXMLResponseForCheckSongIds(songsFromServer);
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each server song: deletes this user's local songs with the same name that were never
     * synced, creates a new local song from the returned XML, copies its metadata, saves it and
     * requests its recordings. Local songs with the same name that do have a server id are kept. A
     * JSONException stops processing of all remaining songs.
     */
    private void parseSongsXMLResponseForCheckSongIds(JSONObject songsJson) {
        UserSongDao dao = SWPApplication.getDaoSession().getUserSongDao();

        // "test" is a placeholder, replaced per song name through setParameter
        Query<UserSong> query = dao.queryBuilder().where(UserSongDao.Properties.UserId.eq(mUserId), UserSongDao.Properties.SongName.eq("test")).build();

        try {
            Iterator<String> keys = songsJson.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject songJson = songsJson.getJSONObject(key);

                String songName = songJson.getString("songName");

                query.setParameter(1, songName);
                List<UserSong> existingSongs = query.list();
                if (existingSongs != null && existingSongs.size() > 0) {
                    //delete local unsynced songs with the same name
                    for (UserSong existingSong : existingSongs) {
                        if (TextUtils.isEmpty(existingSong.getSpSyncId())) {
                            // Deletion goes through GlobalConfig.deleteSong with the shared
                            // session for each never-synced duplicate found.
                            GlobalConfig.deleteSong(existingSong, SWPApplication.getDaoSession());
                        }
                    }
                }

                String songSPSyncId = songJson.getString("songId");

                String xml = songJson.getString("xml");

                // The song is inserted inside parseXMLAndSaveSong, so it already has a local id;
                // the sync id and metadata set below are persisted by the update at the end of
                // this iteration.
                UserSong song = parseXMLAndSaveSong(xml, songName, dao);
                song.setSpSyncId(songSPSyncId);

                String authorNames = songJson.getString("authorNames");
                // The getString above throws for a missing key and ends processing of this and
                // every later song; the isNull test filters JSON null, which getString turns into
                // the text "null".
                if (!songJson.isNull("authorNames") && !TextUtils.isEmpty(authorNames)) {
                    if (authorNames.contains("|")) {
                        String[] authorNamesArray = authorNames.split("\\|");
                        song.setAuthor(authorNamesArray[0]);
                        if (authorNamesArray.length > 1) {
                            song.setCoAuthor(authorNamesArray[1]);
                        }
                    } else {
                        song.setAuthor(authorNames);
                    }
                }

                String keyInfo = songJson.getString("key");
                if (!songJson.isNull("key") && !TextUtils.isEmpty(keyInfo)) {
                    song.setKey(keyInfo);
                }

                String publisher = songJson.getString("publisher");
                if (!songJson.isNull("publisher") && !TextUtils.isEmpty(publisher)) {
                    song.setPublisher(publisher);
                }

                String tempo = songJson.getString("tempo");
                if (!songJson.isNull("tempo") && !TextUtils.isEmpty(tempo)) {
                    song.setTempo(tempo);
                }

                // Same date rules as updateSongFromServer: day/month/year, with unparseable values
                // logged and skipped.
                SimpleDateFormat dateFormat = getDateFormatter("dd/MM/yyyy");

                String dateStartedString = songJson.getString("dateStarted");
                if (!songJson.isNull("dateStarted") && !TextUtils.isEmpty(dateStartedString)) {
                    try {
                        Date startedDate = dateFormat.parse(dateStartedString);
                        if (startedDate != null) {
                            song.setStarted(startedDate);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                String finishedDateString = songJson.getString("dateCompleted");
                if (!songJson.isNull("dateCompleted") && !TextUtils.isEmpty(finishedDateString)) {
                    try {
                        Date dateCompleted = dateFormat.parse(finishedDateString);
                        if (dateCompleted != null) {
                            song.setFinished(dateCompleted);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                String notes = songJson.getString("notes");
                if (!songJson.isNull("notes") && !TextUtils.isEmpty(notes)) {
                    song.setNotes(notes);
                }

                String bpm = songJson.getString("bpm");
                if (!songJson.isNull("bpm") && !TextUtils.isEmpty(bpm)) {
                    song.setBpm(bpm);
                }

                String style = songJson.getString("style");
                if (!songJson.isNull("style") && !TextUtils.isEmpty(style)) {
                    song.setStyle(style);
                }

                // Persists the sync id and metadata in one write; recordings are requested only
                // after this.
                song.update();

                fetchRecordingsInfoForSong(song);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts a new song for the user, then walks the XML with a pull parser to build blocks,
     * words, phrases, rhymes and font, and returns the entity with those fields set but not yet
     * saved. The insert comes first because each block needs the song's local id. Example:
     * <block><blockname>Verse</blockname><text>$#G$#hi</text></block> becomes block "Verse" with
     * content "[G]hi" and sort index 0.
     */
    private UserSong parseXMLAndSaveSong(String songXML, String songName, UserSongDao dao) {
        UserSong song = new UserSong();
        song.setSongName(songName);
        song.setUserId(mUserId);
        song.setZIndex(0);
        // Sync and modified dates share one instant, matching what updateSongFromServer sets after
        // a refresh.
        song.setSyncDate(new Date());
        song.setModifiedDate(song.getSyncDate());

        dao.insert(song);

        XmlPullParser parser = Xml.newPullParser();

        ArrayList<SongBlock> blocks = new ArrayList<>();

        List<String> wordsList = new ArrayList<>();
        List<String> phrasesList = new ArrayList<>();
        ArrayList<Rhymes> rhymesArrayList = new ArrayList<>();

        SongBlock currentSongBlock = null;
        String text = null;
        int blockIndex = 0;
        String rhymeKeyword = null;

        try {
            parser.setInput(new StringReader(songXML));

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName returns null for text events, so name is only compared inside the tag
                // cases.
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Resetting at each start tag keeps an element with no text, such as an
                        // empty <text/>, from inheriting the previous element's text; such a block
                        // gets empty content.
                        text = null;
                        if (name.equalsIgnoreCase("block")) {
                            currentSongBlock = new SongBlock();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("blockname")) {
                            currentSongBlock.setTitle(text);
                        }
                        if (name.equalsIgnoreCase("text")) {
                            if (!TextUtils.isEmpty(text)) {
                                String decodedBlockText = decodedBlockText(text);
                                currentSongBlock.setContent(decodedBlockText);
                            } else {
                                currentSongBlock.setContent("");
                            }
                        }
                        // Sort indexes follow document order, starting at 0, and replace whatever
                        // order the server used.
                        if (name.equalsIgnoreCase("block")) {
                            currentSongBlock.setSongId(song.getId());
                            currentSongBlock.setSortIndex(blockIndex);

                            blocks.add(currentSongBlock);

                            blockIndex++;
                        }
                        // Blocks are written in one transaction only when the closing blocks tag
                        // is reached, so XML without that element inserts no blocks.
                        if (name.equalsIgnoreCase("blocks")) {
                            if (blocks.size() > 0) {
                                SWPApplication.getDaoSession().getSongBlockDao().insertInTx(blocks);
                            }
                        }

                        if (name.equalsIgnoreCase("word")) {
                            wordsList.add(text);
                        }

                        if (name.equalsIgnoreCase("phrase")) {
                            phrasesList.add(text);
                        }

                        if(name.equalsIgnoreCase("keyword")){
                            rhymeKeyword = text;
                        }

                        // Uses the most recent keyword element, so each keyword must come before
                        // its rhyme_words; the words are split on single spaces, so "day say way"
                        // gives three entries.
                        if(name.equalsIgnoreCase("rhyme_words")){
                            Rhymes rhyme = new Rhymes();
                            rhyme.word = rhymeKeyword;
                            if(!TextUtils.isEmpty(text)) {
                                String[] rhymesArray = text.split(" ");
                                for (String rhymeStr : rhymesArray) {
                                    rhyme.rhymes.add(rhymeStr);
                                }
                            }

                            rhymesArrayList.add(rhyme);
                        }

                        // Any element named name or size, wherever it sits, sets the font; the
                        // last one seen wins.
                        if(name.equalsIgnoreCase("name")){
                            song.setFontFace(text);
                        }

                        if(name.equalsIgnoreCase("size")){
                            song.setFontSize(text);
                        }
                        break;
                }
                eventType = parser.next();
            }

            // Serialized with Gson into the same string-array form jsonForSongContent reads;
            // reached only when parsing finishes without exception, otherwise the inserted song
            // keeps none of this data.
            Gson gson = new Gson();
            song.setWordsData(gson.toJson(wordsList));
            song.setPhrasesData(gson.toJson(phrasesList));
            song.setRhymesData(gson.toJson(rhymesArrayList));

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return song;
    }

    /**
     * Same walk as parseXMLAndSaveSong, applied to an existing song: at the closing blocks tag its
     * current blocks are deleted and the parsed ones inserted in their place. If the XML has no
     * blocks element, the old blocks stay. Words, phrases and rhymes are always replaced on
     * success, with an empty list becoming "[]". The song entity is not saved here; the caller
     * saves it.
     */
    private void parseXmlAndUpdateSong(String songXML, UserSong song) {
        XmlPullParser parser = Xml.newPullParser();

        ArrayList<SongBlock> blocks = new ArrayList<>();

        List<String> wordsList = new ArrayList<>();
        List<String> phrasesList = new ArrayList<>();
        ArrayList<Rhymes> rhymesArrayList = new ArrayList<>();

        SongBlock currentSongBlock = null;
        String text = null;
        int blockIndex = 0;
        String rhymeKeyword = null;

        try {
            parser.setInput(new StringReader(songXML));

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        text = null;
                        if (name.equalsIgnoreCase("block")) {
                            currentSongBlock = new SongBlock();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("blockname")) {
                            currentSongBlock.setTitle(text);
                        }
                        if (name.equalsIgnoreCase("text")) {
                            if (!TextUtils.isEmpty(text)) {
                                String decodedBlockText = decodedBlockText(text);
                                currentSongBlock.setContent(decodedBlockText);
                            } else {
                                currentSongBlock.setContent("");
                            }
                        }
                        if (name.equalsIgnoreCase("block")) {
                            currentSongBlock.setSongId(song.getId());
                            currentSongBlock.setSortIndex(blockIndex);

                            blocks.add(currentSongBlock);

                            blockIndex++;
                        }
                        if (name.equalsIgnoreCase("blocks")) {
                            // Deletion of the old blocks happens only here, right before the new
                            // ones are inserted.
                            SWPApplication.getDaoSession().getSongBlockDao().deleteInTx(song.getSongBlocks());
                            if (blocks.size() > 0) {
                                SWPApplication.getDaoSession().getSongBlockDao().insertInTx(blocks);
                            }
                        }

                        if (name.equalsIgnoreCase("word")) {
                            wordsList.add(text);
                        }

                        if (name.equalsIgnoreCase("phrase")) {
                            phrasesList.add(text);
                        }

                        if(name.equalsIgnoreCase("keyword")){
                            rhymeKeyword = text;
                        }

                        if(name.equalsIgnoreCase("rhyme_words")){
                            Rhymes rhyme = new Rhymes();
                            rhyme.word = rhymeKeyword;
                            if(!TextUtils.isEmpty(text)) {
                                String[] rhymesArray = text.split(" ");
                                for (String rhymeStr : rhymesArray) {
                                    rhyme.rhymes.add(rhymeStr);
                                }
                            }

                            rhymesArrayList.add(rhyme);
                        }

                        if(name.equalsIgnoreCase("name")){
                            song.setFontFace(text);
                        }

                        if(name.equalsIgnoreCase("size")){
                            song.setFontSize(text);
                        }
                        break;
                }
                eventType = parser.next();
            }

            Gson gson = new Gson();
            song.setWordsData(gson.toJson(wordsList));
            song.setPhrasesData(gson.toJson(phrasesList));
            song.setRhymesData(gson.toJson(rhymesArrayList));

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the credentials to "fetchFolders" in a blocking call and, on a "100" reply, merges the
     * returned "folders" object into the local folders; must run off the main thread, as it does
     * in DownloadAllTask. Errors are only logged.
     */
    private void fetchFoldersFromCloud(){
        final HttpClient httpClient = new DefaultHttpClient();
        final String url = SPSync.getActionUrl("fetchFolders");
        final HttpPost httpPost = new HttpPost(url);

        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

        JSONObject params = new JSONObject();

        try {
            params.put("email", mUserEmail);
            params.put("password", mSPSyncPWD);
            params.put("userId", mUserId);

            HttpEntity entity = new StringEntity(params.toString());
            httpPost.setEntity(entity);

            HttpResponse response = httpClient.execute(httpPost);
            String responseString = EntityUtils.toString(response.getEntity());
            httpClient.getConnectionManager().shutdown();
            com.norrorio.swpad.support.Log.i("Check folders", "Response: " + responseString);

            if (!TextUtils.isEmpty(responseString)) {
                JSONObject responseJson = new JSONObject(responseString);
                if (responseJson != null) {
                    String responseStatus = responseJson.getString("response");
                    switch (responseStatus) {
                        case "100":
                            JSONObject foldersJsonObject = responseJson.getJSONObject("folders");
                            if(foldersJsonObject != null) {
                                iterateAndUpdateFolders(foldersJsonObject);
                            }
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges each server folder into local data by server folder id. An existing folder gets its
     * name, index and modified date refreshed and gains membership rows for server song names it
     * lacks; memberships not listed by the server are kept. An unknown folder is created with all
     * listed songs that exist locally. Songs are matched by name for the folder's user, first
     * match wins, and names without a local song are skipped. A JSONException stops the remaining
     * folders.
     */
    private void iterateAndUpdateFolders(JSONObject folderJsonDict) {
        Iterator<String> keys = folderJsonDict.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject folderInfoJson = folderJsonDict.getJSONObject(key);
                String folderId = folderInfoJson.getString("folderId");
                String folderName = folderInfoJson.getString("folderName");
                String lastEdit = "";
                if (!folderInfoJson.isNull("lastEdit")) {
                    lastEdit = folderInfoJson.getString("lastEdit");
                }

                String index = folderInfoJson.getString("index");
                String songDataJson = folderInfoJson.getString("songData");

                // songData is itself JSON text in the form songDataForFolder produces, so it is
                // parsed a second time to reach the songsData array.
                JSONObject jsonAllSongsForFolderDict = new JSONObject(songDataJson);
                JSONArray songArray = jsonAllSongsForFolderDict.getJSONArray("songsData");

                List<Folder> matchedFolders = SWPApplication.getDaoSession().getFolderDao().queryBuilder().where(FolderDao.Properties.UserId.eq(mUserId), FolderDao.Properties.SpSyncId.eq(folderId)).list();
                if (matchedFolders != null && matchedFolders.size() > 0) {
                    Folder folder = matchedFolders.get(0);
                    folder.setFolderName(folderName);
                    folder.setModifiedDate(new Date());
                    folder.setFolderIndex(Integer.parseInt(index));
                    SWPApplication.getDaoSession().update(folder);

                    // Example: server lists A, B and C while the folder already holds A; after the
                    // filter below B and C remain and are linked if songs with those names exist
                    // locally.
                    ArrayList<String> songsNamesForFolder = new ArrayList<>();
                    if (songArray != null && songArray.length() > 0) {
                        int songArrayLength = songArray.length();
                        for (int songIndex = 0; songIndex < songArrayLength; songIndex++) {
                            JSONObject songInfo = songArray.getJSONObject(songIndex);
                            String songName = songInfo.getString("songName");
                            songsNamesForFolder.add(songName);
                        }
                    }

                    // songs already in the folder need not be inserted again
                    List<FolderSongs> allFolderSongs = SWPApplication.getDaoSession().getFolderSongsDao().queryBuilder().where(FolderSongsDao.Properties.FolderId.eq(folder.getId())).list();
                    for (FolderSongs folderSongs : allFolderSongs) {
                        String songName = folderSongs.getUserSong().getSongName();
                        if (songsNamesForFolder.contains(songName)) {
                            // remove drops one occurrence per existing membership, so a name
                            // listed twice by the server still leaves one entry to insert.
                            songsNamesForFolder.remove(songName);
                        }
                    }

                    // "xyz" is a placeholder, replaced per song name through setParameter
                    Query<UserSong> songQuery = SWPApplication.getDaoSession().getUserSongDao()
                            .queryBuilder().where(UserSongDao.Properties.UserId.eq(folder.getUserId()),
                                    UserSongDao.Properties.SongName.eq("xyz")).build();

                    ArrayList<FolderSongs> folderSongsToInsert = new ArrayList<>();

                    for (String songName : songsNamesForFolder) {
                        // Parameter index 1 is the name condition of the compiled query; the user
                        // condition stays fixed.
                        songQuery.setParameter(1, songName);
                        List<UserSong> matchedSongs = songQuery.list();
                        if (matchedSongs != null && matchedSongs.size() > 0) {
                            UserSong firstSong = matchedSongs.get(0);

                            FolderSongs folderSongs = new FolderSongs();
                            folderSongs.setUserId(folder.getUserId());
                            folderSongs.setFolder(folder);
                            folderSongs.setUserSong(firstSong);

                            folderSongsToInsert.add(folderSongs);
                        }
                    }

                    //insert folder songs
                    SWPApplication.getDaoSession().getFolderSongsDao().insertInTx(folderSongsToInsert);
                } else {
                    Folder folder = new Folder();
                    folder.setFolderName(folderName);
                    folder.setModifiedDate(new Date());
                    folder.setUserId(mUserId);
                    folder.setSpSyncId(folderId);
                    folder.setFolderIndex(Integer.parseInt(index));

                    // Inserted before its memberships so the folder has a local id for setFolder
                    // to reference.
                    SWPApplication.getDaoSession().insert(folder);

                    Query<UserSong> songQuery = SWPApplication.getDaoSession().getUserSongDao()
                            .queryBuilder().where(UserSongDao.Properties.UserId.eq(folder.getUserId()),
                                    UserSongDao.Properties.SongName.eq("xyz")).build();

                    ArrayList<FolderSongs> folderSongsToInsert = new ArrayList<>();

                    if (songArray != null && songArray.length() > 0) {
                        int songArrayLength = songArray.length();
                        for (int songIndex = 0; songIndex < songArrayLength; songIndex++) {
                            JSONObject songInfo = songArray.getJSONObject(songIndex);
                            String songName = songInfo.getString("songName");

                            songQuery.setParameter(1, songName);
                            List<UserSong> matchedSongs = songQuery.list();
                            if (matchedSongs != null && matchedSongs.size() > 0) {
                                UserSong firstSong = matchedSongs.get(0);
                                FolderSongs folderSongs = new FolderSongs();
                                folderSongs.setUserId(folder.getUserId());
                                folderSongs.setFolder(folder);
                                folderSongs.setUserSong(firstSong);

                                folderSongsToInsert.add(folderSongs);
                            }
                        }
                    }

                    // Runs even when the list is empty, in which case the new folder has no songs.
                    SWPApplication.getDaoSession().getFolderSongsDao().insertInTx(folderSongsToInsert);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one recording file into the song's folder under a new "Take_" plus timestamp name
     * keeping the server name's extension, then records it in the database. shouldCreateNewObj
     * chooses between inserting a new row and updating the file name of the row with this server
     * id. Example: "Rain - Take 1.m4a" is saved as Take_<timestamp>.m4a with title "Take 1".
     */
    private class DownloadRecordingFileTask extends AsyncTask<Void, Void, String> {
        private String mDownloadUrl;
        private UserSong mSong;
        private String mRecName, mRecSpSyncId;
        private boolean shouldCreateNewObj;

        public DownloadRecordingFileTask(UserSong song, String url, String recName, String spSyncId, boolean shouldCreateNewObject) {
            this.mSong = song;
            this.mDownloadUrl = url;
            this.mRecName = recName;
            this.mRecSpSyncId = spSyncId;
            this.shouldCreateNewObj = shouldCreateNewObject;
        }

        @Override
        protected String doInBackground(Void... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            String savedFileName = null;

            // Extension includes the dot, taken from the last dot in the server name.
            String fileExtension = mRecName.substring(mRecName.lastIndexOf("."));
            String fileName = "Take_" + GlobalConfig.generateTimeStamp(null) + fileExtension;

            try {
                URL url = new URL(mDownloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    com.norrorio.swpad.support.Log.i("DownloadError", "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    return null;
                }

                // download the file

                File file = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + mSong.getUserId() + "/" + mSong.getId() + "/" + fileName);
                // Creates the user and song folders when this is the song's first recording on the
                // device.
                File parentDir = file.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                input = connection.getInputStream();
                output = new FileOutputStream(file);

                // Copies in 4096-byte chunks and counts the bytes written.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                // A zero-byte body leaves the result null, so no database row is touched.
                if (total > 0) {
                    savedFileName = fileName;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Streams are closed before the connection is released, whether the copy succeeded
                // or threw.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }

            return savedFileName;
        }

        /**
         * Runs after doInBackground; a null result means the download failed or was empty and
         * nothing is recorded.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                if(shouldCreateNewObj) {
                    Recordings rec = new Recordings();

                    // Same take-title rule as checkAndDownloadRecordingsFromJsonResponse, so a new
                    // row gets the title the matching logic compares against.
                    String[] namePart = mRecName.replaceAll(".m4a", "").replaceAll(".wav", "").split("-");
                    String take = namePart[namePart.length - 1].trim();

                    rec.setTitle(take);
                    rec.setFileName(result);
                    rec.setSongId(mSong.getId());
                    rec.setUserId(mSong.getUserId());
                    rec.setSpSyncRecordingID(mRecSpSyncId);

                    SWPApplication.getDaoSession().getRecordingsDao().insert(rec);
                } else {
                    // Finds the row by song and server recording id; if none exists the new file
                    // stays on disk without a row pointing at it.
                    Recordings rec = SWPApplication.getDaoSession().getRecordingsDao().queryBuilder()
                            .where(RecordingsDao.Properties.SongId.eq(mSong.getId()),
                                    RecordingsDao.Properties.SpSyncRecordingID.eq(mRecSpSyncId)).unique();

                    if(rec != null){
                        rec.setFileName(result);
                        SWPApplication.getDaoSession().getRecordingsDao().update(rec);
                    }
                }
            }
        }
    }
}
