/*
 * Robolectric tests that drive the Home, EditSongActivity and FoldersActivity screens against the
 * app's DAO session and check both what is on screen and what is stored. Each test seeds rows
 * through getDaoSession, starts a screen with start or an ActivityController, and acts through
 * views, menu items and dialogs with the Screens helpers. Activities a screen launches are not run
 * by Robolectric, so each test reads the started Intent from the shadow and builds the next screen
 * from it. The expected texts assume the store already holds a song named Tutorial with id 1, so
 * every added song takes the next id.
 */
package com.norrorio.swpad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norrorio.swpad.R;
import com.norrorio.swpad.Screens;
import com.norrorio.swpad.dao.Folder;
import com.norrorio.swpad.dao.FolderSongs;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.models.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static com.norrorio.swpad.SWPApplication.getDaoSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongsAndFoldersTest {
    /**
     * Toast shown when lite mode blocks a new song; with Tutorial already stored, one added song
     * reaches the limit of 2.
     */
    private static final String LIMIT = "Number of songs is limited to 2. Please upgrade to Songwriter Pad Pro.";

    @Test
    public void homeListsEachFolderWithItsSongsAndAChildTapOpensTheSong() {
        // Links song 1, Tutorial, into the new folder; insert has already given the folder its
        // generated id.
        getDaoSession().getFolderSongsDao().insert(new FolderSongs(null, addFolder("Ballads").getId(), 1L, "0"));
        Home home = start(Home.class, null);
        ExpandableListView list = home.findViewById(R.id.home_folder_songs_list);
        // Group 0, All My Songs, shows its children without being expanded, while group 1 must be
        // expanded. The flat rows are then 0 All My Songs, 1 Tutorial, 2 Ballads, 3 Tutorial.
        list.expandGroup(1);
        assertEquals("All My Songs (1)\nTutorial\nBallads (1)\nTutorial\n", shown(list));

        // Position 3 is the Tutorial row under Ballads, so the opened song must carry Title
        // Tutorial and songIndex 1.
        Screens.tap(list, 3);
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The class, Title and songIndex are joined into one string so that one assertion reports
        // all three on a failure.
        assertEquals(NewSong.class.getName() + " Tutorial 1",
                opened.getComponent().getClassName() + " " + opened.getStringExtra("Title") + " " + opened.getLongExtra("songIndex", 0));
    }

    @Test
    public void searchFindsSongsByTheStartOfTheirNameAndOpensThem() {
        addSong("Rainy Day", new Date());
        // Drain contains "rai" but does not start with "Rai", so leaving it out of the results
        // shows the match is on the start of the name.
        addSong("Drain", new Date());
        Home home = start(Home.class, null);
        MenuItem search = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Rai", true);
        RecyclerView results = home.findViewById(R.id.search_result_recycler_view);
        assertEquals("Rainy Day\n", shown(results));

        results.getChildAt(0).performClick();
        assertEquals("Rainy Day", shadowOf(home).getNextStartedActivity().getStringExtra("Title"));
        // Collapsing the search must bring the folder list back into view.
        search.collapseActionView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_folder_songs_list).getVisibility());
    }

    @Test
    public void sortShowsSongsByNewestDateOrByName() {
        // Date(0) makes Apple older than Zebra, so the default newest-first order puts Zebra above
        // Apple.
        addSong("Apple", new Date(0));
        addSong("Zebra", new Date());
        Home home = start(Home.class, null);
        View list = home.findViewById(R.id.home_folder_songs_list);
        assertEquals("All My Songs (3)\nZebra\nApple\nTutorial\n", shown(list));

        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        MaterialDialog sort = (MaterialDialog) ShadowDialog.getLatestDialog();
        // After Name is chosen and confirmed, the list re-sorts to Apple, Tutorial, Zebra, and the
        // choice is kept in GlobalConfig.
        Screens.choose(sort, "Name");
        sort.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("All My Songs (3)\nApple\nTutorial\nZebra\n", shown(list));
        assertEquals(GlobalConfig.SORT_SONG_BY_NAME, GlobalConfig.getSongSortBy());
    }

    @Test
    public void editModeRenamesFilesDuplicatesAndDeletesASong() throws Exception {
        addFolder("Ballads");
        // Storage must be mounted for the recording files to be written and copied below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each take's file holds its own title as bytes, so the copies made by duplicate can be
        // matched to their titles later.
        for (String title : new String[]{"Verse idea", "Hook", "Bridge"}) {
            Recordings take = new Recordings(null, title, title + ".m4a", 1L, "0", null);
            getDaoSession().getRecordingsDao().insert(take);
            File file = takeFile(take);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), title.getBytes());
        }
        // The controller is kept so Home can be paused and resumed later, which reloads its list
        // from the store.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Intent edit = editSong(controller.get());
        assertEquals(EditSongActivity.class.getName(), edit.getComponent().getClassName());
        EditSongActivity editor = start(EditSongActivity.class, edit);
        ((TextView) editor.findViewById(R.id.txt_song_name)).setText("Lesson");
        RecyclerView folders = editor.findViewById(R.id.folders_list_recycler_view);
        assertEquals("All My Songs\nBallads\n", shown(folders));
        // Row 1 is Ballads; tapping it puts the song in that folder before done saves the new
        // name.
        folders.getChildAt(1).performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // The duplicate of song 1 becomes song 2, named Lesson Copy 1.
        editor.findViewById(R.id.btn_duplicate).performClick();
        assertEquals("A duplicate song has been created.", ShadowToast.getTextOfLatestToast());

        controller.pause().resume();
        ExpandableListView list = controller.get().findViewById(R.id.home_folder_songs_list);
        list.expandGroup(1);
        // Only a prefix is checked because more rows follow; the full text is the failure message.
        assertTrue(shown(list), shown(list).startsWith("All My Songs (2)\nLesson\nLesson Copy 1\nBallads (2)\nLesson\n"));
        // The duplicate must carry the two song blocks that song 1 has.
        assertEquals(2, getDaoSession().getUserSongDao().load(2L).getSongBlocks().size());
        List<Recordings> copies = getDaoSession().getUserSongDao().load(2L).getRecordings();
        assertEquals(3, copies.size());
        // takeFile builds the path from the copy's own song id, so a match proves each file was
        // copied into song 2's folder.
        for (Recordings copy : copies) {
            assertEquals(copy.getTitle(), new String(Files.readAllBytes(takeFile(copy).toPath())));
        }

        editor.findViewById(R.id.btn_delete).performClick();
        Screens.dialog(editor, "delete_song").getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming delete_song removes song 1 and closes the editor; a single folder link is
        // left in the store.
        assertTrue(editor.isFinishing());
        assertNull(getDaoSession().getUserSongDao().load(1L));
        assertEquals(1, getDaoSession().getFolderSongsDao().count());
    }

    @Test
    public void foldersScreenAddsRenamesAndRemovesFolders() {
        Home home = start(Home.class, null);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_folders));
        // The Intent Home started is used to build FoldersActivity, since Robolectric does not
        // launch it.
        FoldersActivity folders = start(FoldersActivity.class, shadowOf(home).getNextStartedActivity());
        RecyclerView rows = folders.findViewById(R.id.folders_list_recycler_view);

        folders.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        Screens.enter(Screens.dialog(folders, "add_new"), "Ballads");
        assertEquals("A new folder has been created", ShadowToast.getTextOfLatestToast());
        assertEquals("All My Songs\nBallads\n", Screens.texts(rows));

        folders.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        // The returned text is unused; the call is made so the rows are read again after edit mode
        // is switched on, before their buttons are looked up.
        Screens.texts(rows);
        rows.getChildAt(1).findViewById(R.id.btn_rename).performClick();
        Screens.enter(Screens.dialog(folders, "rename"), "Slow Songs");
        assertEquals("All My Songs\nSlow Songs\n", Screens.texts(rows));
        // All My Songs is not a stored folder, as the count of 0 after removal shows, so the
        // renamed folder is the first row loaded.
        assertEquals("Slow Songs", getDaoSession().getFolderDao().loadAll().get(0).getFolderName());

        rows.getChildAt(1).findViewById(R.id.btn_remove).performClick();
        Screens.dialog(folders, "delete").getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("All My Songs\n", Screens.texts(rows));
        assertEquals(0, getDaoSession().getFolderDao().count());
        // A result code of 1 is Activity.RESULT_FIRST_USER.
        assertEquals(1, shadowOf(folders).getResultCode());
    }

    @Test
    public void tellAFriendSendsTheAppsLink() throws Exception {
        Home home = start(Home.class, null);
        // Registers an activity for ACTION_SEND with text/html so the share Intent has something
        // to resolve to.
        Screens.installHandler(home, Intent.ACTION_SEND, "text/html");
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_sp_friend));
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Hey", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only a phrase of the text is checked, not the whole message.
        assertTrue(sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("free songwriting app"));
    }

    @Test
    public void liteModeRefusesAThirdSongFromHomeAndFromDuplicate() {
        // Tutorial plus this song makes two, which is the lite-mode limit.
        addSong("Second", new Date());
        Home home = start(Home.class, null);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        // Runs the main-looper tasks the menu item posted before checking that no dialog appeared.
        Screens.idle();
        assertNull(home.getFragmentManager().findFragmentByTag("New_Song_Alert"));
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());

        EditSongActivity editor = start(EditSongActivity.class, editSong(home));
        // Clears the toast from Home so the next check sees only the one from duplicate.
        ShadowToast.reset();
        editor.findViewById(R.id.btn_duplicate).performClick();
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
        // The refused duplicate stores nothing: the count stays at two.
        assertEquals(2, getDaoSession().getUserSongDao().count());
    }

    @Test
    public void aDuplicateTakesTheNextFreeCopyNumber() {
        // Lite mode is off so two duplicates are allowed. The first makes song 2, Tutorial Copy 1;
        // the second, still of song 1, finds Copy 1 taken and makes song 3, Tutorial Copy 2.
        GlobalConfig.setLiteModeValue(false);
        EditSongActivity editor = start(EditSongActivity.class, editSong(start(Home.class, null)));
        editor.findViewById(R.id.btn_duplicate).performClick();
        editor.findViewById(R.id.btn_duplicate).performClick();
        assertEquals("Tutorial Copy 2", getDaoSession().getUserSongDao().load(3L).getSongName());
    }

    /** Home's edit mode and a tap on the first song of All My Songs. */
    private static Intent editSong(Home home) {
        // In edit mode a tap on a song opens EditSongActivity instead of the song; position 1 is
        // Tutorial, the first child of All My Songs.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        Screens.tap((ExpandableListView) home.findViewById(R.id.home_folder_songs_list), 1);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The texts on screen less the empty lines and the dates. */
    private static String shown(View view) {
        // Drops each line that is empty or is only a date of the form 3/4/5, so
        // "Tutorial\n3/4/5\n\n" becomes "Tutorial\n".
        return Screens.texts(view).replaceAll("(?m)^(\\d+/\\d+/\\d+)?\n", "");
    }

    private static File takeFile(Recordings take) {
        // Storage path of a take: user "0", then the take's song id, then its file name.
        return new File(Environment.getExternalStorageDirectory(),
                "Songwriter's_Pad/0/" + take.getSongId() + "/" + take.getFileName());
    }

    private static Folder addFolder(String name) {
        // The "0" matches the user id given to seeded songs.
        Folder folder = new Folder(null, name, "0", 0, null, null);
        getDaoSession().getFolderDao().insert(folder);
        return folder;
    }

    private static void addSong(String name, Date modified) {
        UserSong song = new UserSong();
        song.setSongName(name);
        song.setUserId("0");
        song.setModifiedDate(modified);
        // Only name, user and date are set, so the song has no blocks or takes.
        getDaoSession().getUserSongDao().insert(song);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs the lifecycle through resume, so the returned screen is visible and ready for
        // input.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
