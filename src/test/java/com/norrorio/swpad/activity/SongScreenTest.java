/*
 * Exercises the song editor NewSong and the screens it opens. In NewSong, blocks are added from a
 * list or as custom blocks, and they are renamed, duplicated, deleted and dragged into a new
 * order. Block text goes through TextActivity and its chord picker, and the other screens covered
 * are notes with dates, preview and the share menu. Most tests start from tutorial(), which opens
 * the Tutorial from Home's list and returns the intent Home sent. Each later screen is built from
 * the intent the previous one started. Results are checked on screen and in the DAO session, where
 * block text is stored form-URL-encoded, for example "[Am7]" as "%5BAm7%5D". Printer takes over
 * PrintManager.print for the printing test, and await polls for results that arrive later.
 */
package com.norrorio.swpad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.norrorio.swpad.R;
import com.norrorio.swpad.Screens;
import com.norrorio.swpad.StandIns;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.SongBlock;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.models.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static com.norrorio.swpad.SWPApplication.getDaoSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongScreenTest {

    /** The host's print service, which Robolectric lacks: it takes the job the app prints. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Name of the last print job; static so the test can read it after the app prints, and
         * never cleared between tests.
         */
        static String printed;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes attributes) {
            // Only the job name is kept and null returned, so the document adapter is never run.
            printed = name;
            return null;
        }
    }

    @Test
    public void blocksAddedFromTheListAndCustomAreListed() {
        // A null intent starts Home as a fresh launch.
        Home home = start(Home.class, null);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        Screens.enter(Screens.dialog(home, "New_Song_Alert"), "Rainy Day");
        NewSong song = start(NewSong.class, shadowOf(home).getNextStartedActivity());
        // A new song has no blocks, so the empty-blocks text shows.
        assertEquals(View.VISIBLE, song.findViewById(R.id.txt_blocks_empty).getVisibility());

        song.onOptionsItemSelected(new RoboMenuItem(R.id.new_song_menu_add));
        Screens.choose(Screens.dialog(song, "list_alert"), "Verse");
        song.onOptionsItemSelected(new RoboMenuItem(R.id.new_song_menu_add));
        // "Custom" asks for a block name in input_alert instead of using a listed title.
        Screens.choose(Screens.dialog(song, "list_alert"), "Custom");
        Screens.enter(Screens.dialog(song, "input_alert"), "Hook");
        // Each row shows the block title and then its content line, which is empty for new blocks,
        // so two blocks give "Verse\n\nHook\n\n".
        assertEquals("Verse\n\nHook\n\n", Screens.texts(song.findViewById(R.id.new_song_list)));
        assertEquals(View.GONE, song.findViewById(R.id.txt_blocks_empty).getVisibility());
        // The new song is stored as id 2, after the Tutorial's id 1, and its blocks get sortIndex
        // 0 and 1 in the order they were added.
        assertEquals(Arrays.asList("Verse 0", "Hook 1"), stored(2L));
    }

    @Test
    public void aBlocksTextIsEditedAndTheChordPickerCopiesAChord() {
        ActivityController<NewSong> controller = Robolectric.buildActivity(NewSong.class, tutorial()).setup();
        ListView blocks = controller.get().findViewById(R.id.new_song_list);
        // Row 1 of the Tutorial is its Chorus block; tapping it starts TextActivity titled with
        // the block name.
        Screens.tap(blocks, 1);
        TextActivity text = start(TextActivity.class, shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("Chorus", text.getTitle().toString());

        text.onOptionsItemSelected(new RoboMenuItem(R.id.menu_chords));
        Screens.idle();
        AlertDialog chords = (AlertDialog) ((DialogFragment) text.getFragmentManager().findFragmentByTag("chords")).getDialog();
        // The dialog's custom view holds one group whose first two children are the chord wheels.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) chords.findViewById(android.R.id.custom)).getChildAt(0);
        ((NumberPicker) wheels.getChildAt(0)).setValue(13);
        ((NumberPicker) wheels.getChildAt(1)).setValue(4);
        // The positive button copies the chord chosen by the two wheel values; the clipboard must
        // then hold "Am7" and a toast must confirm it.
        chords.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        ClipboardManager clipboard = (ClipboardManager) text.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Am7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("\"Am7\" copied to clipboard", ShadowToast.getTextOfLatestToast());

        ((EditText) text.findViewById(R.id.text)).setText("[Am7]Rain on the roof\nall night & day");
        // Done saves the text, finishes the editor and sets result code 101.
        text.onOptionsItemSelected(new RoboMenuItem(R.id.menu_text_done));
        assertTrue(text.isFinishing());
        assertEquals(101, shadowOf(text).getResultCode());
        // Block 2 is the Chorus; its stored content is form-URL-encoded: "[" becomes %5B, "]" %5D,
        // space +, newline %0A and "&" %26.
        assertEquals("%5BAm7%5DRain+on+the+roof%0Aall+night+%26+day", getDaoSession().getSongBlockDao().load(2L).getContent());
        // Pause and resume make NewSong read the blocks again, so the list shows the decoded text.
        controller.pause().resume();
        assertTrue(Screens.texts(blocks).endsWith("Chorus\n[Am7]Rain on the roof\nall night & day\n"));
    }

    @Test
    public void aBackslashThatStartsNoEscapeIsKeptInTheBlock() {
        ActivityController<NewSong> controller = Robolectric.buildActivity(NewSong.class, tutorial()).setup();
        ListView blocks = controller.get().findViewById(R.id.new_song_list);
        Screens.tap(blocks, 1);
        TextActivity text = start(TextActivity.class, shadowOf(controller.get()).getNextStartedActivity());
        ((EditText) text.findViewById(R.id.text)).setText("Saved in C:\\users");
        text.onOptionsItemSelected(new RoboMenuItem(R.id.menu_text_done));
        controller.pause().resume();
        assertTrue(Screens.texts(blocks).endsWith("Chorus\nSaved in C:\\users\n"));

        Screens.tap(blocks, 1);
        text = start(TextActivity.class, shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("Saved in C:\\users", ((EditText) text.findViewById(R.id.text)).getText().toString());
        text.onOptionsItemSelected(new RoboMenuItem(R.id.menu_text_done));
        // Stored encoded, with ":" as %3A and the backslash as %5C.
        assertEquals("Saved+in+C%3A%5Cusers", getDaoSession().getSongBlockDao().load(2L).getContent());
    }

    @Test
    public void editModeRenamesDuplicatesAndDeletesBlocksUntilTheEmptyTextShows() {
        ActivityController<NewSong> controller = Robolectric.buildActivity(NewSong.class, tutorial()).setup();
        NewSong song = controller.get();
        song.onOptionsItemSelected(new RoboMenuItem(R.id.new_song_menu_edit));
        ListView list = song.findViewById(R.id.new_song_list);

        // Row 1 is the Chorus; renaming it to Refrain goes through the rename_block dialog.
        button(list, 1, R.id.btn_block_rename).performClick();
        Screens.enter(Screens.dialog(song, "rename_block"), "Refrain");
        button(list, 1, R.id.btn_block_duplicate).performClick();
        assertEquals("Duplicate block is created successfully", ShadowToast.getTextOfLatestToast());
        // Row 0, the Verse, is deleted only after the delete_alert is confirmed.
        button(list, 0, R.id.btn_block_delete).performClick();
        Screens.dialog(song, "delete_alert").getActionButton(DialogAction.POSITIVE).performClick();
        String shown = Screens.texts(list);
        // Two rows remain, each Refrain followed by a content line and the Duplicate button's
        // text, which shows only while editing.
        assertTrue(shown, shown.matches("(Refrain\n[^\n]*\nDuplicate\n){2}"));

        // After pause and resume the delete buttons must be hidden, and the stored blocks
        // renumbered from 0.
        controller.pause().resume();
        assertEquals(View.GONE, button(list, 0, R.id.btn_block_delete).getVisibility());
        assertEquals(Arrays.asList("Refrain 0", "Refrain 1"), stored(1L));

        song.onOptionsItemSelected(new RoboMenuItem(R.id.new_song_menu_edit));
        // Row 0 is deleted twice because the list moves up after each delete; each one needs the
        // confirmation dialog.
        for (int i = 0; i < 2; i++) {
            button(list, 0, R.id.btn_block_delete).performClick();
            Screens.dialog(song, "delete_alert").getActionButton(DialogAction.POSITIVE).performClick();
        }
        assertEquals(View.VISIBLE, song.findViewById(R.id.txt_blocks_empty).getVisibility());
        // mActionMode is read by reflection; it must be null once the last block is gone.
        assertNull("the last delete ends edit mode", ReflectionHelpers.getField(song, "mActionMode"));
    }

    @Test
    public void songNotesAndTheirDatesAreSaved() {
        NewSong song = start(NewSong.class, tutorial());
        song.findViewById(R.id.btn_notes).performClick();
        SongNotesActivity notes = start(SongNotesActivity.class, shadowOf(song).getNextStartedActivity());
        // fields and values are parallel arrays: value i is typed into field i and later compared
        // to the saved column in the same order.
        int[] fields = {R.id.txt_author, R.id.txt_coAuthor, R.id.txt_publisher, R.id.txt_key, R.id.txt_tempo, R.id._txt_bpm, R.id.txt_style, R.id.txt_notes};
        String[] values = {"Ann", "Bo", "Pub", "Am", "Slow", "72", "Folk", "Rework the bridge"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) notes.findViewById(fields[i])).setText(values[i]);
        }
        notes.findViewById(R.id.txt_started).performClick();
        // Months are zero-based as in Calendar, so 2 is March and the field shows "3/5/2020"; 11
        // is December.
        pickDate(notes, "STARTED", 2020, 2, 5);
        notes.findViewById(R.id.btn_date_finished).performClick();
        pickDate(notes, "FINISHED", 2021, 11, 31);
        assertEquals("3/5/2020", ((EditText) notes.findViewById(R.id.txt_started)).getText().toString());
        notes.onOptionsItemSelected(new RoboMenuItem(R.id.notes_done));

        assertTrue(notes.isFinishing());
        UserSong saved = getDaoSession().getUserSongDao().load(1L);
        assertEquals(String.join("|", values), String.join("|", saved.getAuthor(), saved.getCoAuthor(), saved.getPublisher(),
                saved.getKey(), saved.getTempo(), saved.getBpm(), saved.getStyle(), saved.getNotes()));
        // Both sides are built from the same zero-based values at local midnight, so the saved
        // Date must match exactly.
        assertEquals(new GregorianCalendar(2020, 2, 5).getTime(), saved.getStarted());
        assertEquals(new GregorianCalendar(2021, 11, 31).getTime(), saved.getFinished());
    }

    @Test
    @Config(shadows = Printer.class)
    public void shareSavesPrintsUploadsAndEmailsWithTheCurrentTake() throws Exception {
        // Marking storage as mounted lets the app write under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A recording row for song 1 named take1.m4a; the file is then created at the path the
        // email must attach, with three bytes so it exists.
        getDaoSession().getRecordingsDao().insert(new Recordings(null, "Take 1", "take1.m4a", 1L, "0", null));
        File take = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/0/1/take1.m4a");
        take.getParentFile().mkdirs();
        Files.write(take.toPath(), new byte[]{1, 2, 3});
        NewSong song = start(NewSong.class, tutorial());

        share(song, "Save to Device Storage");
        // Saving writes Tutorial.txt into the same folder as the take, and its text is reused for
        // the Dropbox check.
        File saved = new File(take.getParentFile(), "Tutorial.txt");
        assertEquals("Song saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("Tutorial\n\n\nVerse\nTap a block to write its words. Put chords in brackets like [C]"));

        share(song, "Print");
        // printWebView is a private field read by reflection; its HTML must hold the song title.
        WebView page = ReflectionHelpers.getField(song, "printWebView");
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Tutorial</h2>"));
        // Finishing the page load is what hands the job to print, which Printer records.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertEquals("Tutorial", Printer.printed);

        // A handler for ACTION_SEND with message/rfc822 is installed so the email intent resolves.
        Screens.installHandler(song, Intent.ACTION_SEND, "message/rfc822");
        share(song, "Email");
        // await, since the email intent is started later.
        Intent mail = await(() -> shadowOf(song).getNextStartedActivity());
        assertEquals("Tutorial [Created with Songwriter's Pad]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("<sup><b>Am7</b></sup>"));
        // The attachment must be the take file created above.
        assertEquals(Uri.fromFile(take), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        StandIns.start();
        // StandIns.start() runs first and a token is set so the DropBox choice uploads instead of
        // asking for sign-in.
        GlobalConfig.setDropboxAccessToken("token");
        share(song, "DropBox");
        await(() -> "Song uploaded to Dropbox: /Tutorial.txt".equals(ShadowToast.getTextOfLatestToast()));
        // The uploaded file must equal the text saved to device storage byte for byte.
        assertEquals(text, new String(StandIns.dropbox.file("/Tutorial.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void aDraggedBlockKeepsItsNewPlaceAfterLeaving() {
        Intent tutorial = tutorial();
        ActivityController<NewSong> controller = Robolectric.buildActivity(NewSong.class, tutorial).setup();
        NewSong song = controller.get();
        song.onOptionsItemSelected(new RoboMenuItem(R.id.new_song_menu_add));
        Screens.choose(Screens.dialog(song, "list_alert"), "Bridge");
        song.onOptionsItemSelected(new RoboMenuItem(R.id.new_song_menu_edit));
        ListView list = song.findViewById(R.id.new_song_list);

        // The finger goes down on row 2, the new Bridge block, and the main looper idles for twice
        // the long-press timeout so a long press fires.
        touch(list, MotionEvent.ACTION_DOWN, 2);
        ShadowLooper.idleMainLooper(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        // Moves up through rows 1 and 0 and releases on row 0.
        touch(list, MotionEvent.ACTION_MOVE, 1);
        touch(list, MotionEvent.ACTION_MOVE, 0);
        touch(list, MotionEvent.ACTION_UP, 0);
        // The activity is fully destroyed before the check, so the order must have been stored by
        // leaving.
        controller.pause().stop().destroy();

        // Bridge now has sortIndex 0, and Verse and Chorus shift down by one.
        assertEquals(Arrays.asList("Bridge 0", "Verse 1", "Chorus 2"), stored(1L));
        // Reopening with the same intent must show the same order.
        NewSong again = start(NewSong.class, tutorial);
        assertTrue(Screens.texts(again.findViewById(R.id.new_song_list)).matches("(?s)Bridge.*Verse.*Chorus.*"));
    }

    @Test
    public void previewShowsTheSongAsAPageWithOnlyBracketedChordsRaised() throws Exception {
        SongBlock block = getDaoSession().getSongBlockDao().load(2L);
        // Block 2's content is stored encoded. Per the assertion below, bracketed chords such as
        // Am, G/B and Dsus4/F# are raised. "[H]" stays as text, "[[C]" raises only the inner C,
        // and an unclosed "[C" is kept.
        block.setContent("%5BAm%5Drain+%5BH%5Dis+%5BG%2FB%5Dhere%27s+100%25%0A%5BDsus4%2FF%23%5D+%5B%5BC%5D+%5BC");
        block.update();
        NewSong song = start(NewSong.class, tutorial());
        song.onOptionsItemSelected(new RoboMenuItem(R.id.new_song_menu_preview));
        PreviewActivity preview = start(PreviewActivity.class, shadowOf(song).getNextStartedActivity());
        WebView web = preview.findViewById(R.id.preview_web_view);
        // await, since the page HTML is loaded later.
        String page = await(() -> shadowOf(web).getLastLoadDataWithBaseURL()).data;
        assertEquals("Tutorial", preview.getTitle().toString());
        assertEquals(View.GONE, preview.findViewById(R.id.progress_view).getVisibility());
        // Each block becomes an h3 heading followed by one 'wrap line' paragraph per text line.
        assertTrue(page, page.contains("<h2>Tutorial</h2><h3>Verse</h3><p class='wrap line'>Tap a block"));
        assertTrue(page, page.contains("like <sup><b>C</b></sup> or <sup><b>Am7</b></sup> and"));
        assertTrue(page, page.contains("<h3>Chorus</h3><p class='wrap line'><sup><b>Am</b></sup>rain [H]is <sup><b>G/B</b></sup>here's 100%</p>"
                + "<p class='wrap line'><sup><b>Dsus4/F#</b></sup> [<sup><b>C</b></sup> [C</p>"));
    }

    private static void share(NewSong song, String choice) {
        // Opens the share dialog and picks the option with this label.
        song.findViewById(R.id.export).performClick();
        Screens.choose(Screens.dialog(song, "share_alert"), choice);
    }

    private static void pickDate(SongNotesActivity notes, String tag, int year, int month, int day) {
        // Idles so the date fragment is attached before its dialog is looked up by tag.
        Screens.idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) notes.getFragmentManager().findFragmentByTag(tag)).getDialog();
        picker.updateDate(year, month, day);
        // updateDate sets the picker, and the positive button passes the date back to the notes
        // screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** A finger on the middle of the row. */
    private static void touch(ListView list, int action, int row) {
        // Idles first so the row has its final layout; the touch lands 10 pixels from the left, at
        // the vertical middle of the row.
        Screens.idle();
        View child = list.getChildAt(row);
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10, (child.getTop() + child.getBottom()) / 2, 0));
    }

    private static View button(ListView list, int row, int id) {
        // Screens.texts is called and its result dropped before the row's children are read.
        Screens.texts(list);
        return list.getChildAt(row).findViewById(id);
    }

    /** Each block of the song as "title sortIndex", in the stored order. */
    private static List<String> stored(long songId) {
        UserSong song = getDaoSession().getUserSongDao().load(songId);
        // resetSongBlocks drops the cached to-many list, so getSongBlocks reads the current rows
        // from the database.
        song.resetSongBlocks();
        List<String> blocks = new ArrayList<>();
        for (SongBlock block : song.getSongBlocks()) {
            blocks.add(block.getTitle() + " " + block.getSortIndex());
        }
        return blocks;
    }

    /** The Tutorial opened from Home's list, as the intent Home sends. */
    private static Intent tutorial() {
        Home home = start(Home.class, null);
        // The Tutorial is item 1 of Home's expandable list.
        Screens.tap((ExpandableListView) home.findViewById(R.id.home_folder_songs_list), 1);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Lets the app's background work finish: the first value the condition gives. */
    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        // Tries up to 500 times, 10 ms apart plus idling. Any non-null value other than
        // Boolean.FALSE ends the wait, so the condition may return an object or a boolean.
        for (int i = 0; i < 500; i++) {
            Screens.idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() creates, starts and resumes the activity before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
