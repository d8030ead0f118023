/*
 * Drives song sync end to end under Robolectric. Each test builds local rows and take files with
 * greenDAO helpers, picks an item from a screen's sync menu, runs the services that choice starts,
 * and polls until local or server state matches what it expects. Local state is read back through
 * describe() and synced(), and server state through cloud(). Changes made as if from another
 * device go through ask(), which posts JSON to the action URLs SPSync gives. The helpers share the
 * application's DaoSession and the external storage directory, and those that read clear the
 * session first so rows the services wrote are loaded fresh.
 */
package com.norrorio.swpad.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.Screens;
import com.norrorio.swpad.StandIns;
import com.norrorio.swpad.activity.AccountTest;
import com.norrorio.swpad.activity.EditSongActivity;
import com.norrorio.swpad.activity.FoldersActivity;
import com.norrorio.swpad.activity.Home;
import com.norrorio.swpad.activity.NewSong;
import com.norrorio.swpad.activity.RecordTakeListActivity;
import com.norrorio.swpad.activity.SPLogin;
import com.norrorio.swpad.dao.DaoSession;
import com.norrorio.swpad.dao.Folder;
import com.norrorio.swpad.dao.FolderSongs;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.SongBlock;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.spsync.SPSync;

import de.greenrobot.dao.AbstractDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so external storage reads as mounted for the take files that
        // take(), describe() and emptyInstall() handle under the external storage directory.
        StandIns.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The host makes an application for each test; the support library keeps the first one's broadcast manager. */
    @BeforeClass
    public static void newBroadcastManager() throws Exception {
        // Setting the static field back to null makes the next LocalBroadcastManager.getInstance
        // build a manager for the current application, not the one from an earlier test.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    @After
    public void endApplication() throws Exception {
        // The same reset runs after every test, so the next test never receives this test's
        // broadcast manager.
        newBroadcastManager();
    }

    @Test
    public void homeUploadsEverySongAndDownloadsThemIntoAnEmptyInstall() throws Exception {
        // Trace: Tutorial gets ideas, a block, one take and the folder Ballads. It is uploaded,
        // then changed, then uploaded again, and finally downloaded into an install with no rows
        // and no files.
        AccountTest.signedIn();
        // song() looks up by name only, so this relies on a Tutorial row already existing;
        // unique() gives null when none matches.
        UserSong tutorial = song("Tutorial");
        tutorial.setWordsData("[\"rain\",\"river\"]");
        tutorial.setPhrasesData("[\"after the storm\"]");
        tutorial.setRhymesData("[{\"word\":\"rain\",\"rhymes\":[\"train\",\"lane\"]}]");
        // update() writes the idea fields; describe() clears the session and reads the database,
        // so a change left only on the object would never show.
        tutorial.update();
        block(tutorial, "Bridge", "Down by the [Am]river");
        take(tutorial, "Take 1");
        folder("Ballads", tutorial);
        Home home = Robolectric.setupActivity(Home.class);
        upload(home, "Upload songs to Cloud");

        // Read again after the upload so update() writes a row that holds the server id the upload
        // stored, not the stale copy from before it.
        tutorial = song("Tutorial");
        tutorial.setKey("Am");
        tutorial.update();
        take(tutorial, "Take 2");
        // The second upload then covers a changed key, a new take on a song that is already
        // synced, and a new song with its own take.
        take(newSong("Sketch"), "Idea");
        // every answer the second upload waits for comes with a new id
        upload(home, "Upload songs to Cloud");
        // This snapshot becomes the expected state after the download, including every take's file
        // size.
        String uploaded = describe();

        emptyInstall();
        sync(home, "Download songs from Cloud");
        // Holds only if the download restores the rows and also writes each take file back at its
        // uploaded length.
        Screens.await("download", () -> describe().equals(uploaded));
        String screen = Screens.texts(home.getWindow().getDecorView());
        // Two songs, Tutorial and Sketch, give the count shown on the home screen.
        assertTrue(screen, screen.contains("All My Songs (2)") && screen.contains("Ballads"));
    }

    @Test
    public void theSongScreenUploadsAndDownloadsItsSong() throws Exception {
        AccountTest.signedIn();
        // Emptied first, so Solo is the only song and the snapshot below describes just that song.
        emptyInstall();
        UserSong song = newSong("Solo");
        block(song, "Verse", "One line");
        take(song, "Take 1");
        NewSong screen = Robolectric.buildActivity(NewSong.class, new Intent().putExtra("songIndex", song.getId())).setup().get();
        upload(screen, "Upload song to Cloud");
        String uploaded = describe();

        // Both local changes, an edited block and the deleted take rows, have to be undone by the
        // download for describe() to equal the snapshot again.
        song.getSongBlocks().get(0).setContent("Changed here only");
        song.getSongBlocks().get(0).update();
        SWPApplication.getDaoSession().getRecordingsDao().deleteAll();
        sync(screen, "Download song from Cloud");
        Screens.await("download", () -> describe().equals(uploaded));
        assertTrue(Screens.texts(screen.getWindow().getDecorView()).contains("One line"));
    }

    @Test
    public void deletingOrRenamingSyncedSongsFoldersAndTakesReachesTheServer() throws Exception {
        // Setup: Tutorial has two takes and sits in Ballads; Gone has no folder; Old is an empty
        // folder. Everything is uploaded before the edits below.
        AccountTest.signedIn();
        UserSong tutorial = song("Tutorial");
        take(tutorial, "Take 1");
        take(tutorial, "Second take");
        UserSong gone = newSong("Gone");
        folder("Ballads", tutorial);
        folder("Old");
        upload(Robolectric.setupActivity(Home.class), "Upload songs to Cloud");

        EditSongActivity edit = Robolectric.buildActivity(EditSongActivity.class, new Intent().putExtra("songIndex", tutorial.getId())).setup().get();
        ((EditText) edit.findViewById(R.id.txt_song_name)).setText("Lesson");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // A rename still queued when its song is deleted
        edit = Robolectric.buildActivity(EditSongActivity.class, new Intent().putExtra("songIndex", gone.getId())).setup().get();
        ((EditText) edit.findViewById(R.id.txt_song_name)).setText("Going");
        // Saving the rename before the delete leaves a rename for a song that no longer exists;
        // the expected server state shows no Going or Gone.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        edit = Robolectric.buildActivity(EditSongActivity.class, new Intent().putExtra("songIndex", gone.getId())).setup().get();
        edit.findViewById(R.id.btn_delete).performClick();
        // The positive button of the delete_song dialog confirms the delete.
        Screens.dialog(edit, "delete_song").getActionButton(DialogAction.POSITIVE).performClick();

        FoldersActivity folders = Robolectric.setupActivity(FoldersActivity.class);
        // The edit menu item shows each row's rename and remove buttons, which tap() presses.
        folders.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        tap(folders, R.id.folders_list_recycler_view, "Ballads", R.id.btn_rename);
        Screens.enter(Screens.dialog(folders, "rename"), "Hits");
        tap(folders, R.id.folders_list_recycler_view, "Old", R.id.btn_remove);
        Screens.dialog(folders, "delete").getActionButton(DialogAction.POSITIVE).performClick();

        RecordTakeListActivity takes = Robolectric.buildActivity(RecordTakeListActivity.class, new Intent().putExtra("songIndex", tutorial.getId())).setup().get();
        // The take list enters edit mode the same way before its rows are tapped.
        takes.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        tap(takes, R.id.rec_recycler_list, "Take 1", R.id.btn_rename);
        Screens.enter(Screens.dialog(takes, "rename"), "Intro");
        tap(takes, R.id.rec_recycler_list, "Second take", R.id.btn_delete);
        Screens.dialog(takes, "delete").getActionButton(DialogAction.POSITIVE).performClick();

        // The renames and deletes above only reach the server once the services they started are
        // run here.
        Screens.runStartedServices();
        // Expected: one song, Lesson, whose only recording is the renamed take named after the
        // song and take, plus the folder Hits holding Lesson. Old, Second take and Gone are all
        // absent.
        Screens.await("the server's changes", () -> cloud().equals("Lesson [Lesson - Intro.m4a]\nHits [Lesson]\n"));
    }

    @Test
    public void uploadLeavesOutNewSongsNamedAsACloudSongAndDownloadReplacesThem() throws Exception {
        // Trace: the install's songs are uploaded, the local data is wiped, a new Tutorial and
        // Other are written, and then upload and download run in turn.
        AccountTest.signedIn();
        Home home = Robolectric.setupActivity(Home.class);
        upload(home, "Upload songs to Cloud");
        // This is the cloud copy of Tutorial that the final download has to bring back.
        String cloudTutorial = describe();

        emptyInstall();
        block(newSong("Tutorial"), "Verse", "Written on this install");
        newSong("Other");
        sync(home, "Upload songs to Cloud");
        Screens.await("upload", () -> song("Other").getSpSyncId() != null);
        // The local Tutorial shares its name with a cloud song, so the upload left it without a
        // server id and without a new server entry.
        assertNull(song("Tutorial").getSpSyncId());
        // Neither cloud song has recordings, so each shows an empty list.
        assertEquals("Tutorial []\nOther []\n", cloud());

        sync(home, "Download songs from Cloud");
        // Ordered by name, Other comes first; its line is the name, a null key and no ideas.
        // Tutorial's line must be the cloud copy, so the locally written block is gone.
        Screens.await("download", () -> describe().equals("Othernull\n" + cloudTutorial));
    }

    @Test
    public void withWifiOnlyNoSyncStartsOverMobileData() throws Exception {
        AccountTest.signedIn();
        upload(Robolectric.setupActivity(Home.class), "Upload songs to Cloud");
        // From here on, sync runs only over Wi-Fi; each choice below ends in a toast and starts
        // nothing.
        GlobalConfig.setWIFISyncStatus(true);
        Intent open = new Intent().putExtra("songIndex", song("Tutorial").getId());
        for (Activity screen : new Activity[]{Robolectric.setupActivity(Home.class), Robolectric.buildActivity(NewSong.class, open).setup().get()}) {
            // Clearing the toasts makes the assertion read only the toast this screen just showed.
            ShadowToast.reset();
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sp_sync));
            // The home screen's menu names songs in the plural, the song screen's in the singular.
            Screens.choose(Screens.dialog(screen, "sync_alert"), screen instanceof Home ? "Download songs from Cloud" : "Download song from Cloud");
            assertEquals("Wifi not available.", ShadowToast.getTextOfLatestToast());
            // A null next started service shows that the choice started no sync service at all.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
    }

    @Test
    public void aSongGoneFromTheCloudIsUploadedAgainOrUnlinked() throws Exception {
        AccountTest.signedIn();
        upload(Robolectric.setupActivity(Home.class), "Upload songs to Cloud");
        NewSong screen = Robolectric.buildActivity(NewSong.class, new Intent().putExtra("songIndex", song("Tutorial").getId())).setup().get();

        // The server id is kept so the re-upload can be checked to have produced a different one.
        String gone = song("Tutorial").getSpSyncId();
        // Deleting the song on the server as another device would, while the local row still holds
        // its old id.
        ask("deleteSong", "songId", gone);
        sync(screen, "Upload song to Cloud");
        // An upload of a song missing from the cloud creates it again under a new id.
        Screens.await("upload", () -> song("Tutorial").getSpSyncId() != null && !gone.equals(song("Tutorial").getSpSyncId()));
        assertEquals("Tutorial []\n", cloud());

        ask("deleteSong", "songId", song("Tutorial").getSpSyncId());
        sync(screen, "Download song from Cloud");
        // A download of a song missing from the cloud keeps the local row but clears its server
        // id.
        Screens.await("download", () -> song("Tutorial").getSpSyncId() == null);
    }

    @Test
    public void aDeregisteredDeviceOrARefusedPasswordSendsTheUserToSignIn() throws Exception {
        AccountTest.signedIn();
        Home home = Robolectric.setupActivity(Home.class);
        // Deregistering every device on the server makes the next sync from this device fail.
        ask("deRegisterDevices", "allDevices", "true");
        sync(home, "Upload songs to Cloud");
        AccountTest.opened(SPLogin.class);
        assertEquals("Your device has been deregistered from Cloud. Please log in again", ShadowToast.getTextOfLatestToast());
        // Signing out also clears the stored device id.
        assertFalse(GlobalConfig.isUserLoggedIn());
        assertNull(GlobalConfig.getDeviceId());

        AccountTest.signedIn();
        // The same user details are saved with a different password, so the server refuses the one
        // the app sends.
        GlobalConfig.saveLoggedInUserDetails(GlobalConfig.getSPSyncUserId(), GlobalConfig.getSPSyncUserEmail(), GlobalConfig.getSPSyncUserName(), "changed");
        sync(home, "Upload songs to Cloud");
        AccountTest.opened(SPLogin.class);
        assertEquals("Your password has expired. Please Sign In again.", ShadowToast.getTextOfLatestToast());
        assertFalse(GlobalConfig.isUserLoggedIn());
    }

    /** Uploads through the screen's sync menu until every song, take and folder is on the server. */
    private static void upload(Activity screen, String item) throws Exception {
        // Polls synced(), so it only returns once every local row has a server id; a row that
        // never gets one makes the wait fail.
        sync(screen, item);
        Screens.await("upload", SyncTest::synced);
    }

    /** Chooses the item of the screen's sync menu and runs the sync service it starts. */
    private static void sync(Activity screen, String item) throws Exception {
        // The sync menu item opens the sync_alert dialog; the chosen item starts a service, which
        // runs only when runStartedServices is called.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sp_sync));
        Screens.choose(Screens.dialog(screen, "sync_alert"), item);
        Screens.runStartedServices();
    }

    /** Taps the button on the row of the screen's list that shows the text. */
    private static void tap(Activity screen, int listId, String row, int buttonId) {
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        // A RecyclerView has no child views until it is measured and laid out. The fixed 1000 by
        // 4000 size decides which rows exist to be searched.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when its text contains the label, so the first row whose text includes
            // it is the one tapped.
            if (Screens.texts(list.getChildAt(i)).contains(row)) {
                list.getChildAt(i).findViewById(buttonId).performClick();
                Screens.idle();
                return;
            }
        }
        // Reached when no laid-out row shows the text.
        throw new AssertionError("No row " + row);
    }

    /** Whether every song, take and folder has its id on the server. */
    private static boolean synced() {
        DaoSession session = SWPApplication.getDaoSession();
        // Clearing the session makes loadAll read the ids the services wrote, not cached entities.
        session.clear();
        boolean synced = true;
        for (UserSong song : session.getUserSongDao().loadAll()) {
            // A single missing id turns the result false for good; with empty tables the result is
            // true.
            synced &= song.getSpSyncId() != null;
        }
        for (Recordings take : session.getRecordingsDao().loadAll()) {
            synced &= take.getSpSyncRecordingID() != null;
        }
        for (Folder folder : session.getFolderDao().loadAll()) {
            synced &= folder.getSpSyncId() != null;
        }
        return synced;
    }

    /** The user's songs (key, ideas, blocks, takes with their size) and folders with their songs. */
    private static String describe() {
        DaoSession session = SWPApplication.getDaoSession();
        session.clear();
        StringBuilder out = new StringBuilder();
        // Only the signed-in user's songs are listed, ordered by name so the text does not depend
        // on insert or download order.
        for (UserSong song : session.getUserSongDao().queryBuilder().where(UserSongDao.Properties.UserId.eq(GlobalConfig.getSPSyncUserId()))
                .orderAsc(UserSongDao.Properties.SongName).list()) {
            // Fields are joined without separators: a song named Other with a null key and no
            // ideas gives Othernull.
            out.append(song.getSongName()).append(song.getKey()).append(list(song.getWordsData())).append(list(song.getPhrasesData()))
                    .append(list(song.getRhymesData())).append('\n');
            for (SongBlock block : song.getSongBlocks()) {
                out.append(block.getTitle()).append(": ").append(block.getContent()).append('\n');
            }
            for (Recordings take : song.getRecordings()) {
                // The same path take() writes to. A missing file has length 0, so a take row whose
                // file was lost shows as its title followed by 0.
                File file = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + song.getUserId() + "/" + song.getId() + "/" + take.getFileName());
                // The take Take 1 holds its 6 title bytes and shows as Take 16.
                out.append(take.getTitle()).append(file.length()).append('\n');
            }
        }
        for (Folder folder : session.getFolderDao().loadAll()) {
            // Folders are not filtered by user, and their lines end without a newline, for example
            // Ballads Tutorial.
            out.append(folder.getFolderName());
            for (FolderSongs entry : session.getFolderSongsDao().loadAll()) {
                if (entry.getFolderId().equals(folder.getId())) {
                    out.append(' ').append(entry.getUserSong().getSongName());
                }
            }
        }
        return out.toString();
    }

    /** Ideas kept as a JSON list, none when empty */
    private static String list(String json) {
        // A null field and an empty JSON list both print as nothing, so they compare equal.
        return json == null || json.equals("[]") ? "" : json;
    }

    /** The user's songs with their takes, and folders with their songs, as the server keeps them. */
    private static String cloud() throws Exception {
        StringBuilder out = new StringBuilder();
        // Each entry of songList is an array holding the song name at index 0 and its server id at
        // index 1; the id is used to fetch that song's recordings.
        JSONArray songs = ask("fetchAllSongs").getJSONArray("songList");
        for (int i = 0; i < songs.length(); i++) {
            out.append(songs.getJSONArray(i).getString(0))
                    .append(names(ask("fetchRecordings", "songId", songs.getJSONArray(i).getString(1)).getJSONArray("recordings"), "name"));
        }
        JSONObject folders = ask("fetchFolders").getJSONObject("folders");
        for (Iterator<String> ids = folders.keys(); ids.hasNext(); ) {
            JSONObject folder = folders.getJSONObject(ids.next());
            // songData holds JSON as a string, so it is parsed again to reach its songsData array.
            out.append(folder.getString("folderName")).append(names(new JSONObject(folder.getString("songData")).getJSONArray("songsData"), "songName"));
        }
        return out.toString();
    }

    private static String names(JSONArray items, String key) throws Exception {
        StringBuilder out = new StringBuilder(" [");
        for (int i = 0; i < items.length(); i++) {
            // The array Lesson - Intro.m4a gives " [Lesson - Intro.m4a]" plus a newline, and an
            // empty array gives " []" plus a newline.
            out.append(i > 0 ? ", " : "").append(items.getJSONObject(i).getString(key));
        }
        return out.append("]\n").toString();
    }

    /** The server's answer to a call of the signed-in user, as made from another device */
    private static JSONObject ask(String action, String... fields) throws Exception {
        // Every call carries the stored user id and password. fields are name and value pairs, so
        // an odd count fails on the missing value.
        JSONObject request = new JSONObject().put("userId", GlobalConfig.getSPSyncUserId()).put("password", GlobalConfig.getSPSyncUserPassword());
        for (int i = 0; i < fields.length; i += 2) {
            request.put(fields[i], fields[i + 1]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(SPSync.getActionUrl(action)).openConnection();
        // Enabling output makes HttpURLConnection send a POST with the JSON as its body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.toString().getBytes("UTF-8"));
        // The whole response is read as UTF-8 and must be one JSON object.
        return new JSONObject(new String(ByteStreams.toByteArray(connection.getInputStream()), "UTF-8"));
    }

    /** The local data gone, as on a new install signed in to the same account. */
    private static void emptyInstall() {
        DaoSession session = SWPApplication.getDaoSession();
        // The five tables hold songs, blocks, takes, folders and folder links.
        for (AbstractDao<?, ?> dao : new AbstractDao<?, ?>[]{session.getUserSongDao(), session.getSongBlockDao(),
                session.getRecordingsDao(), session.getFolderDao(), session.getFolderSongsDao()}) {
            dao.deleteAll();
        }
        // Without clearing, cached entities could still be returned after their rows are gone.
        session.clear();
        // Post-order lists each directory after its contents, so directories are already empty
        // when their turn comes; File.delete fails on a directory that still has files.
        for (File file : Files.fileTraverser().depthFirstPostOrder(new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad"))) {
            file.delete();
        }
    }

    public static UserSong song(String name) {
        // Clearing the session makes the row come fresh from the database, including any ids a
        // sync just wrote.
        SWPApplication.getDaoSession().clear();
        return SWPApplication.getDaoSession().getUserSongDao().queryBuilder().where(UserSongDao.Properties.SongName.eq(name)).unique();
    }

    public static UserSong newSong(String name) {
        UserSong song = new UserSong();
        song.setSongName(name);
        // The signed-in user's id is what makes describe() include the song.
        song.setUserId(GlobalConfig.getSPSyncUserId());
        // insert sets the generated row id on the object, which block(), take() and the songIndex
        // extras use.
        SWPApplication.getDaoSession().getUserSongDao().insert(song);
        return song;
    }

    private static void block(UserSong song, String title, String content) {
        SongBlock block = new SongBlock();
        block.setTitle(title);
        block.setContent(content);
        // The current block count becomes the sort index, so blocks keep the order they were added
        // in: the first gets 0 and the next gets 1.
        block.setSortIndex(song.getSongBlocks().size());
        block.setSongId(song.getId());
        SWPApplication.getDaoSession().getSongBlockDao().insert(block);
        // Resetting the cached block list lets the next getSongBlocks see this block, which the
        // next sort index depends on.
        song.resetSongBlocks();
    }

    /** A take of the song: its file (the title's bytes) and row. */
    public static void take(UserSong song, String title) throws Exception {
        // The file name is Take_ followed by the title without spaces, so the title Take 1 gives
        // Take_Take1.m4a, in the folder describe() reads.
        File file = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + song.getUserId() + "/" + song.getId() + "/Take_" + title.replace(" ", "") + ".m4a");
        file.getParentFile().mkdirs();
        Files.write(title.getBytes("UTF-8"), file);
        Recordings take = new Recordings();
        take.setTitle(title);
        take.setFileName(file.getName());
        take.setSongId(song.getId());
        take.setUserId(song.getUserId());
        SWPApplication.getDaoSession().getRecordingsDao().insert(take);
    }

    private static void folder(String name, UserSong... songs) {
        Folder folder = new Folder();
        folder.setFolderName(name);
        folder.setUserId(GlobalConfig.getSPSyncUserId());
        // The folder is inserted first so it has an id when each link row refers to it.
        SWPApplication.getDaoSession().getFolderDao().insert(folder);
        for (UserSong song : songs) {
            FolderSongs entry = new FolderSongs();
            entry.setFolder(folder);
            entry.setUserSong(song);
            entry.setUserId(folder.getUserId());
            SWPApplication.getDaoSession().getFolderSongsDao().insert(entry);
        }
    }
}

