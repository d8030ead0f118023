/*
 * Queues song, folder and recording deletions and renames, then sends each one to the SPSync
 * server as a JSON request on the IntentService worker thread. Static start methods pack the item
 * data into an Intent with one of six actions. They also add the SPSync email, user id and
 * password read from GlobalConfig. onHandleIntent unpacks the extras by action and calls the
 * matching handler, which builds a JSON body and passes it to the SPSync singleton with listeners
 * that mostly just log the result. Song deletes and song renames answered with "100" are followed
 * by folder updates, which rebuild each folder's song list from the local DAO tables and may write
 * missing modified dates back or, on one response code, delete the folder locally.
 */
package com.norrorio.swpad.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.primitives.Longs;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.DaoSession;
import com.norrorio.swpad.dao.Folder;
import com.norrorio.swpad.dao.FolderSongs;
import com.norrorio.swpad.dao.FolderSongsDao;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.spsync.SPSync;
import com.norrorio.swpad.support.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} that pushes song, folder and recording deletions
 * and renames to the SPSync server on a separate handler thread.
 */
public class SPSyncSongManupulationService extends IntentService {

    /**
     * Action strings route each queued Intent to its handler in onHandleIntent. They are used as
     * switch case labels, so each value must stay unique or the switch will not compile.
     */
    private static final String ACTION_SONG_DELETE = "com.norrorio.swp.service.action.DELETE";
    private static final String ACTION_SONG_RENAME = "com.norrorio.swp.service.action.RENAME";
    private static final String ACTION_FOLDER_RENAME = "com.norrorio.swp.service.action.renameFolder";
    private static final String ACTION_FOLDER_DELETE = "com.norrorio.swp.service.action.deleteFolder";
    private static final String ACTION_RECORDING_DELETE = "com.norrorio.swp.service.action.deleteRec";
    private static final String ACTION_RECORDING_RENAME= "com.norrorio.swp.service.action.renameRec";

    /**
     * Extra keys shared by the start methods and onHandleIntent. A value written under one key is
     * only found if it is read back under the same string, so renaming a key means changing both
     * sides.
     */
    private static final String EXTRA_SONG_INDEX = "com.norrorio.swp.service.extra.SongIndex";
    private static final String EXTRA_FOLDER_INDEX = "com.norrorio.swp.service.extra.FolderIndex";
    private static final String EXTRA_OLD_NAME = "com.norrorio.swp.service.extra.OldName";
    private static final String EXTRA_NEW_NAME = "com.norrorio.swp.service.extra.NewName";
    /**
     * This key holds the same string as EXTRA_SONG_INDEX. That is why the folder array that
     * startActionDelete stores under EXTRA_SONG_INDEX is what onHandleIntent reads back through
     * this constant, and changing either string breaks that link.
     */
    private static final String EXTRA_FOLDER_ARRAY = "com.norrorio.swp.service.extra.SongIndex";
    private static final String EXTRA_FOLDER_SPSYNC_ID = "com.norrorio.swp.service.extra.FolderSPSyncId";
    private static final String EXTRA_REC_NAME = "com.norrorio.swp.service.extra.RecName";
    private static final String EXTRA_SONG_NAME = "com.norrorio.swp.service.extra.SongName";
    private static final String EXTRA_SONG_DATA_USAGE = "com.norrorio.swp.service.extra.SongDataUsage";
    private static final String EXTRA_REC_DATA_USAGE = "com.norrorio.swp.service.extra.RecDataUsage";
    private static final String EXTRA_SONG_SPSYNC_ID = "com.norrorio.swp.service.extra.SongSPSyncId";
    private static final String EXTRA_REC_SPSYNC_ID = "com.norrorio.swp.service.extra.RecSPSyncId";
    /**
     * Credentials are copied from GlobalConfig when the Intent is built. A queued request
     * therefore carries the account values current at enqueue time, not those current when it is
     * handled.
     */
    private static final String EXTRA_EMAIL = "com.norrorio.swp.service.extra.email";
    private static final String EXTRA_USER_ID = "com.norrorio.swp.service.extra.userId";
    private static final String EXTRA_PASSWORD = "com.norrorio.swp.service.extra.password";

    /**
     * IntentService requires a no-argument constructor; the name passed to super is used to name
     * its worker thread.
     */
    public SPSyncSongManupulationService() {
        super("SPSyncSongManupulationService");
    }

    /**
     * Starts this service to delete a song on the server and refresh the
     * folders that contained it. If the service is already performing a task
     * this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionDelete(Context context, String songName, String spSyncId,
                                         ArrayList<Long> folderIds, long dataSize) {
        // Every start method builds an explicit Intent for this service, sets one action, then
        // adds the credential extras. Calls made while an earlier intent is still being handled
        // wait in the IntentService queue and run one at a time.
        Intent intent = new Intent(context, SPSyncSongManupulationService.class);
        intent.setAction(ACTION_SONG_DELETE);
        intent.putExtra(EXTRA_SONG_NAME, songName);
        intent.putExtra(EXTRA_SONG_SPSYNC_ID, spSyncId);
        intent.putExtra(EXTRA_SONG_DATA_USAGE, dataSize);
        intent.putExtra(EXTRA_EMAIL, GlobalConfig.getSPSyncUserEmail());
        intent.putExtra(EXTRA_USER_ID, GlobalConfig.getSPSyncUserId());
        intent.putExtra(EXTRA_PASSWORD, GlobalConfig.getSPSyncUserPassword());
        // With null or empty folderIds no array extra is added, so onHandleIntent reads null and
        // handleActionDelete skips the folder refresh.
        if (folderIds != null && folderIds.size()>0) {
            // The boxed list is unboxed into a primitive long array so the handler can read it
            // back with getLongArrayExtra.
            long[] folderIndexes = Longs.toArray(folderIds);
            intent.putExtra(EXTRA_SONG_INDEX, folderIndexes);
        }
        context.startService(intent);
    }

    /**
     * Sends the song's local primary key, not its server id. The handler reloads the song from the
     * database to get its server id and metadata, so the song row must still exist when the intent
     * is handled.
     */
    public static void startActionRename(Context context, long index, String oldName, String newName) {
        Intent intent = new Intent(context, SPSyncSongManupulationService.class);
        intent.setAction(ACTION_SONG_RENAME);
        intent.putExtra(EXTRA_SONG_INDEX, index);
        intent.putExtra(EXTRA_OLD_NAME, oldName);
        intent.putExtra(EXTRA_NEW_NAME, newName);
        intent.putExtra(EXTRA_EMAIL, GlobalConfig.getSPSyncUserEmail());
        intent.putExtra(EXTRA_USER_ID, GlobalConfig.getSPSyncUserId());
        intent.putExtra(EXTRA_PASSWORD, GlobalConfig.getSPSyncUserPassword());
        context.startService(intent);
    }

    /**
     * Only the folder's server id travels with this action. The handler does no local lookup and
     * sends the id exactly as given.
     */
    public static void startActionRemoveFolder(Context context, String folderSPSyncId) {
        Intent intent = new Intent(context, SPSyncSongManupulationService.class);
        intent.setAction(ACTION_FOLDER_DELETE);
        intent.putExtra(EXTRA_FOLDER_SPSYNC_ID, folderSPSyncId);
        intent.putExtra(EXTRA_EMAIL, GlobalConfig.getSPSyncUserEmail());
        intent.putExtra(EXTRA_USER_ID, GlobalConfig.getSPSyncUserId());
        intent.putExtra(EXTRA_PASSWORD, GlobalConfig.getSPSyncUserPassword());
        context.startService(intent);
    }

    /**
     * Only the local folder key is passed. The folder name and song list are read from the
     * database when the intent is handled, so a rename must already be saved locally for the new
     * name to be sent.
     */
    public static void startActionRenameFolder(Context context, long folderIndex) {
        Intent intent = new Intent(context, SPSyncSongManupulationService.class);
        intent.setAction(ACTION_FOLDER_RENAME);
        intent.putExtra(EXTRA_FOLDER_INDEX, folderIndex);
        intent.putExtra(EXTRA_EMAIL, GlobalConfig.getSPSyncUserEmail());
        intent.putExtra(EXTRA_USER_ID, GlobalConfig.getSPSyncUserId());
        intent.putExtra(EXTRA_PASSWORD, GlobalConfig.getSPSyncUserPassword());
        context.startService(intent);
    }

    /**
     * All recording delete values are passed through unchanged. The handler does no database
     * lookup, and dataUsage is forwarded to the server as given.
     */
    public static void startActionDeleteRecording(Context context, String recName, String recSPSyncId,
                                                  String songName, long dataUsage) {
        Intent intent = new Intent(context, SPSyncSongManupulationService.class);
        intent.setAction(ACTION_RECORDING_DELETE);
        intent.putExtra(EXTRA_REC_NAME, recName);
        intent.putExtra(EXTRA_REC_SPSYNC_ID, recSPSyncId);
        intent.putExtra(EXTRA_SONG_NAME, songName);
        intent.putExtra(EXTRA_REC_DATA_USAGE, dataUsage);
        intent.putExtra(EXTRA_EMAIL, GlobalConfig.getSPSyncUserEmail());
        intent.putExtra(EXTRA_USER_ID, GlobalConfig.getSPSyncUserId());
        intent.putExtra(EXTRA_PASSWORD, GlobalConfig.getSPSyncUserPassword());
        context.startService(intent);
    }

    /**
     * Recording renames also need no local lookup. The recording's server id and its parent song
     * name are forwarded together with both names.
     */
    public static void startActionRenameRecording(Context context, String oldName, String newName, String recSPSyncId,
                                                  String songName) {
        Intent intent = new Intent(context, SPSyncSongManupulationService.class);
        intent.setAction(ACTION_RECORDING_RENAME);
        intent.putExtra(EXTRA_OLD_NAME, oldName);
        intent.putExtra(EXTRA_NEW_NAME, newName);
        intent.putExtra(EXTRA_REC_SPSYNC_ID, recSPSyncId);
        intent.putExtra(EXTRA_SONG_NAME, songName);
        intent.putExtra(EXTRA_EMAIL, GlobalConfig.getSPSyncUserEmail());
        intent.putExtra(EXTRA_USER_ID, GlobalConfig.getSPSyncUserId());
        intent.putExtra(EXTRA_PASSWORD, GlobalConfig.getSPSyncUserPassword());
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. An action that matches no case falls through the switch
        // without doing anything.
        if (intent != null) {
            final String action = intent.getAction();
            String userId = intent.getStringExtra(EXTRA_USER_ID);
            String email = intent.getStringExtra(EXTRA_EMAIL);
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            switch (action) {
                case ACTION_SONG_DELETE:
                    final String songName = intent.getStringExtra(EXTRA_SONG_NAME);
                    // Read through EXTRA_FOLDER_ARRAY, whose string equals the key used in
                    // startActionDelete. It is null when the caller passed no folders.
                    final long[] folderIndexes = intent.getLongArrayExtra(EXTRA_FOLDER_ARRAY);
                    // A missing data usage extra defaults to 0, and that 0 is then sent to the
                    // server as the song's data usage.
                    final long dataSize = intent.getLongExtra(EXTRA_SONG_DATA_USAGE, 0);
                    final String songSPSyncId = intent.getStringExtra(EXTRA_SONG_SPSYNC_ID);
                    handleActionDelete(songName, songSPSyncId, dataSize, folderIndexes, email, userId, password);
                    break;
                case ACTION_SONG_RENAME:
                    // If the index extra is missing the key defaults to 0, and that value is used
                    // for the database lookup.
                    final long index = intent.getLongExtra(EXTRA_SONG_INDEX, 0);
                    final String oldName = intent.getStringExtra(EXTRA_OLD_NAME);
                    final String newName= intent.getStringExtra(EXTRA_NEW_NAME);
                    handleActionRename(index, oldName, newName, email, userId, password);
                    break;
                case ACTION_FOLDER_DELETE:
                    final String spSyncId = intent.getStringExtra(EXTRA_FOLDER_SPSYNC_ID);
                    handleActionFolderDelete(spSyncId, email, userId, password);
                    break;
                case ACTION_FOLDER_RENAME:
                    final long folderIndex = intent.getLongExtra(EXTRA_FOLDER_INDEX, 0);
                    handleActionFolderRename(folderIndex, email, userId, password);
                    break;
                case ACTION_RECORDING_DELETE:
                    final String recName = intent.getStringExtra(EXTRA_REC_NAME);
                    final String recordingSpSyncId = intent.getStringExtra(EXTRA_REC_SPSYNC_ID);
                    final String recordingSongName = intent.getStringExtra(EXTRA_SONG_NAME);
                    final long recDataSize = intent.getLongExtra(EXTRA_REC_DATA_USAGE, 0);
                    handleActionRecordingDelete(recName, recordingSpSyncId, recordingSongName, recDataSize, email, userId, password);
                    break;
                case ACTION_RECORDING_RENAME:
                    final String renameRecordingSpSyncId = intent.getStringExtra(EXTRA_REC_SPSYNC_ID);
                    final String renameRecordingSongName = intent.getStringExtra(EXTRA_SONG_NAME);
                    final String oldRecName = intent.getStringExtra(EXTRA_OLD_NAME);
                    final String newRecName = intent.getStringExtra(EXTRA_NEW_NAME);
                    handleActionRecordingRename(renameRecordingSpSyncId, oldRecName, newRecName, renameRecordingSongName, email, userId, password);
                    break;
            }
        }
    }

    /**
     * Sends the song delete request, then resends each listed folder. The folder updates are
     * started here rather than from the delete's response listener, so they are issued even when
     * the delete fails.
     */
    private void handleActionDelete(String songName, String spSyncId, long dataUsage,
                                    long[] folderIndexes, String email, String userId, String password) {
        deleteSongFromServer(songName, spSyncId, dataUsage, email, userId, password);
        if(folderIndexes != null && folderIndexes.length>0){
            updateAllFolders(folderIndexes, email, userId, password);
        }
    }

    /**
     * Only a song that is still on the device and already has a server id is renamed remotely;
     * otherwise the rename stays local.
     */
    private void handleActionRename(long index, final String oldName, final String newName, final String email, final String userId, final String password) {
        // Looks up the song by its local key. The FolderSongs query result is not used further
        // here; folder updates after a rename come from updateFoldersForSong.
        DaoSession daoSession = SWPApplication.getDaoSession();
        UserSong userSong = daoSession.getUserSongDao().load(index);
        final List<FolderSongs> folderSongs = daoSession.getFolderSongsDao().queryBuilder().where(
                FolderSongsDao.Properties.SongId.eq(index)).list();
        if(userSong != null && !TextUtils.isEmpty(userSong.getSpSyncId())) {
            renameSongOnServer(userSong, oldName, newName, email, userId, password);
        }
    }

    /**
     * Sends the folder's server id with the credentials. No local folder or FolderSongs rows are
     * touched, and a failed request is only logged.
     */
    private void handleActionFolderDelete(String spSyncId, final String email, final String userId, final String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            jsonObject.put("userId", userId);
            jsonObject.put("folderId", spSyncId);

            SPSync.getInstance(getApplicationContext()).deleteFolderOnServer(jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("Delete Folder", "Response: " + response);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Delete Folder", "Error: " + error);
                        }
                    });
        } catch (JSONException e) {
            // A JSONException while building the body means no request is sent. The exception is
            // only printed, with no retry.
            e.printStackTrace();
        }
    }

    /**
     * Resends the whole folder, including its index, name, last edit date and song list, rather
     * than just a new name, using whatever is stored locally. A missing folder row means nothing
     * is sent.
     */
    private void handleActionFolderRename(long folderIndex, final String email, final String userId, final String password) {
        DaoSession daoSession = SWPApplication.getDaoSession();
        Folder folder = daoSession.getFolderDao().load(folderIndex);
        if (folder != null) {
            updateFolderOnServer(folder, email, userId, password);
        }
    }

    /**
     * The recording delete body names the recording, its server id, its parent song name and the
     * data usage figure passed in. The server's answer is only logged.
     */
    private void handleActionRecordingDelete(String name, String spSyncId, String songName, long dataUsage,
                                             String email, String userId, String password) {
        JSONObject bodyJsonObject = new JSONObject();
        try {
            bodyJsonObject.put("email", email);
            bodyJsonObject.put("password", password);
            bodyJsonObject.put("userId", userId);
            bodyJsonObject.put("recordingName", name);
            bodyJsonObject.put("recordingId", spSyncId);
            bodyJsonObject.put("songName", songName);
            bodyJsonObject.put("dataUsage", dataUsage);
            SPSync.getInstance(getApplicationContext()).deleteRecordingsFromServer(
                    bodyJsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("Rec Delete", "Response: " + response);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Rec Delete", "Error: " + error);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The recording rename body carries both old and new names plus the recording's server id and
     * parent song name. Nothing local changes here, and the server's answer is only logged.
     */
    private void handleActionRecordingRename(String spSyncId, String oldName, String newName, String songName,
                                             String email, String userId, String password) {
        JSONObject bodyJsonObject = new JSONObject();
        try {
            bodyJsonObject.put("email", email);
            bodyJsonObject.put("password", password);
            bodyJsonObject.put("userId", userId);
            bodyJsonObject.put("oldName", oldName);
            bodyJsonObject.put("newName", newName);
            bodyJsonObject.put("songName", songName);
            bodyJsonObject.put("recordingId", spSyncId);
            SPSync.getInstance(getApplicationContext()).renameRecordingsOnServer(
                    bodyJsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("Rec Rename", "Response: " + response);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Rec Rename", "Error: " + error);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The song delete body carries the song's name, its server id and its data usage. The result
     * is only logged, so a failed delete is neither retried nor reported to the caller.
     */
    private void deleteSongFromServer(String songName, String spSyncId, long dataUsage, String email, String userId, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            jsonObject.put("userId", userId);
            jsonObject.put("songName", songName);
            jsonObject.put("songId", spSyncId);
            jsonObject.put("dataUsage", dataUsage);
            SPSync.getInstance(getApplicationContext()).deleteSongFromServer(jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("Song delete", "Response: " + response);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Song delete", "Error: " + error);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends each folder listed in the delete request. Indexes whose folder no longer exists
     * locally are skipped, and folders without a server id are skipped inside
     * updateFolderOnServer.
     */
    private void updateAllFolders(long[] folderIndexes, final String email, final String userId, final String password) {
        for (long folderIndex : folderIndexes) {
            DaoSession daoSession = SWPApplication.getDaoSession();
            Folder folder = daoSession.getFolderDao().load(folderIndex);
            if (folder != null) {
                updateFolderOnServer(folder, email, userId, password);
            }
        }
    }

    /**
     * Sends the new name together with the song's stored metadata. Optional fields that are empty
     * or null are left out of the body rather than sent as empty strings.
     */
    private void renameSongOnServer(final UserSong userSong, String oldName, String newName, final String email, final String userId, final String password) {
        JSONObject jsonObject = new JSONObject();
        // Dates go to the server as day/month/year, with two digits each for day and month and no
        // time part.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            jsonObject.put("userId", userId);
            jsonObject.put("oldName", oldName);
            jsonObject.put("newName", newName);
            jsonObject.put("songId", userSong.getSpSyncId());
            // loginType is always the fixed value "swp" in this request.
            jsonObject.put("loginType", "swp");

            // Author and co-author are joined with a bar. For example, author "A" with co-author
            // "B" gives "A|B", a co-author alone gives "B", and with neither the authorNames key
            // is omitted.
            String authorData = "";
            if (!TextUtils.isEmpty(userSong.getAuthor())) {
                authorData += userSong.getAuthor();
            }
            if (!TextUtils.isEmpty(userSong.getCoAuthor())) {
                authorData += (!TextUtils.isEmpty(authorData) ? "|" : "") + userSong.getCoAuthor();
            }
            if (!TextUtils.isEmpty(authorData)) {
                jsonObject.put("authorNames", authorData);
            }
            if (!TextUtils.isEmpty(userSong.getPublisher())) {
                jsonObject.put("publisher", userSong.getPublisher());
            }
            if (!TextUtils.isEmpty(userSong.getKey())) {
                jsonObject.put("key", userSong.getKey());
            }
            if (!TextUtils.isEmpty(userSong.getTempo())) {
                jsonObject.put("tempo", userSong.getTempo());
            }

            // Start and finish dates are sent only when set; a null date leaves its key out of the
            // body.
            if (userSong.getStarted() != null) {
                jsonObject.put("dateStarted", dateFormatter.format(userSong.getStarted()));
            }

            if (userSong.getFinished() != null) {
                jsonObject.put("dateCompleted", dateFormatter.format(userSong.getFinished()));
            }
            if (!TextUtils.isEmpty(userSong.getNotes())) {
                jsonObject.put("notes", userSong.getNotes());
            }
            if (!TextUtils.isEmpty(userSong.getBpm())) {
                jsonObject.put("bpm", userSong.getBpm());
            }
            if (!TextUtils.isEmpty(userSong.getStyle())) {
                jsonObject.put("style", userSong.getStyle());
            }

            SPSync.getInstance(getApplicationContext()).renameSongOnServer(jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("Song Rename", "Response: " + response);
                            try {
                                // getString throws JSONException when "response" is missing. The
                                // catch below only prints it, so no folder update follows.
                                String responseData = response.getString("response");
                                // Only "100" leads to further work: every folder holding the song
                                // is resent with the song names as stored locally. "101" and any
                                // other code end here.
                                switch (responseData) {
                                    case "100":
                                        updateFoldersForSong(userSong, email, userId, password);
                                        break;
                                    case "101":
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Song Rename", "Error: " + error);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds every folder linked to the song through FolderSongs rows and resends each one. Folders
     * without a server id are skipped inside updateFolderOnServer.
     */
    private void updateFoldersForSong(UserSong song, String email, String userId, String password) {
        DaoSession daoSession = SWPApplication.getDaoSession();
        List<FolderSongs> folders = daoSession.getFolderSongsDao().queryBuilder().where(
                FolderSongsDao.Properties.SongId.eq(song.getId())).list();
        if (folders != null) {
            for (FolderSongs folderSongs : folders) {
                Folder folder = folderSongs.getFolder();
                updateFolderOnServer(folder, email, userId, password);
            }
        }
    }

    /**
     * Builds JSON text for an object whose songsData array holds one entry per song in the folder,
     * each with songName and lastEdit. An empty folder gives an object with an empty songsData
     * array.
     */
    private String songDataForFolder(Folder folder) {
        // Stays empty if a JSONException occurs, so the folder update then sends an empty songData
        // string.
        String jsonString = "";
        JSONObject mainJsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        DaoSession daoSession = SWPApplication.getDaoSession();
        List<FolderSongs> folderSongs = daoSession.getFolderSongsDao().queryBuilder().where(
                FolderSongsDao.Properties.FolderId.eq(folder.getId())).list();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

        try {
            for (FolderSongs folderSong : folderSongs) {
                UserSong item = folderSong.getUserSong();
                JSONObject jsonObject = new JSONObject();
                // A song with no modified date gets the current date. That date is also saved to
                // the song row, so later folder updates report the same date.
                if (item.getModifiedDate() != null) {
                    jsonObject.put("lastEdit", dateFormatter.format(item.getModifiedDate()));
                } else {
                    Date currentDate = new Date();
                    jsonObject.put("lastEdit", dateFormatter.format(currentDate));
                    item.setModifiedDate(currentDate);
                    item.update();
                }
                jsonObject.put("songName", item.getSongName());
                jsonArray.put(jsonObject);
            }
            // The array is wrapped in an object and turned into a string. updateFolderOnServer
            // sends it as a plain string field inside the outer request, not as nested JSON.
            mainJsonObject.put("songsData", jsonArray);
            jsonString = mainJsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Does nothing for a folder without a server id. Otherwise it sends the folder's index, name,
     * last edit date and serialized song list.
     */
    private void updateFolderOnServer(final Folder folder, final String email, String userId, final String password) {
        if (!TextUtils.isEmpty(folder.getSpSyncId())) {
            String jsonString = songDataForFolder(folder);
            Date modifiedDate = folder.getModifiedDate();
            // A missing modified date is set to now and written back before formatting, so the
            // date sent and the date stored match.
            if (modifiedDate == null) {
                modifiedDate = new Date();
                folder.setModifiedDate(modifiedDate);
                SWPApplication.getDaoSession().update(folder);
            }
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            String lastEdit = formatter.format(modifiedDate);

            // The numeric folder index is sent as a string, for example 3 becomes "3".
            String folderIndex = String.valueOf(folder.getFolderIndex());
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email", email);
                jsonObject.put("password", password);
                jsonObject.put("userId", userId);
                jsonObject.put("index", folderIndex);
                jsonObject.put("songData", jsonString);
                jsonObject.put("folderName", folder.getFolderName());
                jsonObject.put("lastEdit", lastEdit);
                jsonObject.put("folderId", folder.getSpSyncId());

                SPSync.getInstance(getApplicationContext()).spSyncUpdateFolder(jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i("Folder update", "Response: " + response);
                                // A null response is only logged, and no code is read from it.
                                String responseData = null;
                                if (response != null) {
                                    try {
                                        responseData = response.getString("response");
                                        if (!TextUtils.isEmpty(responseData)) {
                                            switch (responseData) {
                                                case "100":
                                                    break;
                                                case "101":
                                                    break;
                                                // Only "102" changes local state; "100", "101",
                                                // "400" and any other value do nothing beyond the
                                                // log above.
                                                case "102":
                                                    // Remove the folder and its song links from the local DB
                                                    DaoSession daoSession = SWPApplication.getDaoSession();
                                                    // The link rows go first in a bulk delete run in the
                                                    // database without detaching FolderSongs objects
                                                    // already loaded in the session. The folder row
                                                    // itself is deleted afterwards.
                                                    daoSession.getFolderSongsDao().queryBuilder()
                                                            .where(FolderSongsDao.Properties.FolderId.eq(folder.getId()))
                                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                                    daoSession.getFolderDao().delete(folder);
                                                    break;
                                                case "400":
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
                                // Network and server errors are only logged. The folder is neither
                                // retried nor changed locally.
                                Log.e("Folder Update", "Error: " + error);
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
