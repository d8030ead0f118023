/*
 * Robolectric tests for recording and playing takes on the NewSong screen and in
 * RecordTakeListActivity, and for RecordingTaskFragment and PlayerTaskFragment on their own.
 * Before each test, device grants the permissions, mounts storage, registers a player for audio
 * files and loads the Tutorial song. Recording finishes on another thread, so startTake and the
 * await calls poll the fragment's private onGoingRecording through reflection until it has an id,
 * then idle the main looper. The shadow recorder writes no audio, so recorded makes each file
 * itself. Host runs the fragments alone and logs their callbacks in heard, and two MediaRecorder
 * shadows add a slow prepare and a failing start.
 */
package com.norrorio.swpad.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.Screens;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.RecordingsDao;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.fragments.PlayerTaskFragment;
import com.norrorio.swpad.fragments.RecordingTaskFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TakesTest {
    /**
     * The Tutorial song loaded by device; takes and file paths are built from its id and user.
     */
    private UserSong song;
    /**
     * The NewSong screen most recently opened by open.
     */
    private NewSong screen;

    /** The device: microphone and storage granted, storage mounted, a player app installed. */
    @Before
    public void device() throws Exception {
        // Set here so that each test except recordingWithoutStorageSaysSoAndKeepsNoTake starts
        // with storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("audio/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, filter);
        // unique expects a single Tutorial row and returns null when there is none.
        song = SWPApplication.getDaoSession().getUserSongDao().queryBuilder()
                .where(UserSongDao.Properties.SongName.eq("Tutorial")).unique();
    }

    @Test
    public void recordAndStopATakeThenPlayIt() throws Exception {
        open();
        Recordings take = startTake();
        TextView label = (TextView) screen.findViewById(R.id.record_take_text);
        assertEquals("Take 1", label.getText().toString());
        // mStarted is a private field of the timer view, read by reflection; it is true while the
        // timer runs.
        assertTrue((Boolean) ReflectionHelpers.getField(screen.findViewById(R.id.record_time), "mStarted"));
        assertEquals(song.getId(), take.getSongId());
        assertEquals("0", take.getUserId());
        // The file name is Take_, then one or more digits, then .m4a.
        assertTrue(take.getFileName(), take.getFileName().matches("Take_\\d+\\.m4a"));

        // A second tap on record stops the take; the label keeps its title.
        tap(R.id.record);
        assertFalse((Boolean) ReflectionHelpers.getField(screen.findViewById(R.id.record_time), "mStarted"));
        assertEquals("Take 1", label.getText().toString());

        // No file exists yet, so play shows a toast and starts no activity.
        tap(R.id.play);
        assertEquals("File does not exists", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        File file = recorded(take);
        tap(R.id.play);
        Intent played = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals(Uri.fromFile(file), played.getData());
        assertEquals("audio/*", played.getType());
    }

    @Test
    public void takesListChoosesRenamesAndDeletesATake() throws Exception {
        open();
        Recordings first = startTake();
        tap(R.id.record);
        Recordings second = startTake();
        tap(R.id.record);
        File firstFile = recorded(first);
        File secondFile = recorded(second);

        // Tapping the take label opens the takes list for a result under RECORDING_TRACK_REQUEST.
        tap(R.id.record_take_text);
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NewSong.RECORDING_TRACK_REQUEST, opened.requestCode);
        RecordTakeListActivity list = Robolectric.buildActivity(RecordTakeListActivity.class, opened.intent).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rec_recycler_list);
        assertEquals("Take 1\nTake 2\n", laidOut(rows));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        // Edit mode changes the rows, so they are laid out again before their buttons are looked
        // up.
        laidOut(rows);
        rows.getChildAt(0).findViewById(R.id.btn_rename).performClick();
        Screens.enter(Screens.dialog(list, "rename"), "Verse idea");
        rows.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        // Deleting a take removes its row and also its file on storage, as the check of secondFile
        // shows.
        Screens.dialog(list, "delete").getActionButton(DialogAction.POSITIVE).performClick();
        Screens.idle();
        assertEquals("Verse idea\n", laidOut(rows));
        assertEquals("Verse idea", takes().get(0).getTitle());
        assertEquals(1, takes().size());
        assertFalse(secondFile.exists());

        // Choosing a row closes the list with RESULT_OK. Robolectric does not return the result by
        // itself, so receiveResult hands it to the screen, which then shows and plays the chosen
        // take.
        rows.getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        shadowOf(screen).receiveResult(opened.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("Verse idea", ((TextView) screen.findViewById(R.id.record_take_text)).getText().toString());
        tap(R.id.play);
        assertEquals(Uri.fromFile(firstFile), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void aNewTakeIsNumberedPastTheTitlesInUse() throws Exception {
        // Titles Take 1 and Take 3 are in use, so the new take is Take 4, one past the highest
        // number, and not the free Take 2.
        take("Take 1");
        take("Take 3");
        open();
        startTake();
        assertEquals("Take 4", ((TextView) screen.findViewById(R.id.record_take_text)).getText().toString());
    }

    @Test
    public void renameRefusesBlankAndDuplicateTitlesButKeepsItsOwn() {
        take("Take 1");
        take("Take 2");
        // The list is opened directly with only the songIndex extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordTakeListActivity.class)
                .putExtra("songIndex", song.getId());
        RecordTakeListActivity list = Robolectric.buildActivity(RecordTakeListActivity.class, intent).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rec_recycler_list);
        laidOut(rows);
        View rename = rows.getChildAt(0).findViewById(R.id.btn_rename);

        rename.performClick();
        // Renaming Take 1 to another take's title is refused with a toast.
        Screens.enter(Screens.dialog(list, "rename"), "Take 2");
        assertEquals("Recording name already exists", ShadowToast.getTextOfLatestToast());
        rename.performClick();
        // A title of one space counts as blank and is refused.
        Screens.enter(Screens.dialog(list, "rename"), " ");
        assertEquals("Track title cannot be left blank", ShadowToast.getTextOfLatestToast());
        assertEquals("Take 1\nTake 2\n", laidOut(rows));

        // Renaming a take to its own title must show no toast, so the toast count must not change.
        int toasts = ShadowToast.shownToastCount();
        rename.performClick();
        Screens.enter(Screens.dialog(list, "rename"), "Take 1");
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void recordingWithoutStorageSaysSoAndKeepsNoTake() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open();
        screen.findViewById(R.id.record).performClick();
        // The failure is reported on another thread, so the main looper is idled until a toast
        // appears or 5 seconds pass.
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end; ) {
            Screens.idle();
        }
        assertEquals("SD Card is not mounted. It is unmounted.", ShadowToast.getTextOfLatestToast());
        assertTrue(takes().isEmpty());
    }

    /** A take of a song whose user is not the signed-in one (the login was cleared while it was open) plays from where it was recorded. */
    @Test
    public void aTakeIsFiledUnderItsSongsUser() throws Exception {
        // The song's user becomes "7" while the takes are seeded under "0"; recorded builds the
        // path from the song's user, so playing must use that folder.
        song.setUserId("7");
        SWPApplication.getDaoSession().getUserSongDao().update(song);
        open();
        Recordings take = startTake();
        tap(R.id.record);
        File file = recorded(take);
        tap(R.id.play);
        assertEquals(Uri.fromFile(file), shadowOf(screen).getNextStartedActivity().getData());
    }

    /** A stop tapped while the take is still starting is ignored: the take starts, and the next tap stops it. */
    @Test
    @Config(shadows = SlowMicrophone.class)
    public void aStopTappedWhileTheTakeStartsIsIgnored() throws Exception {
        open();
        View time = screen.findViewById(R.id.record_time);
        tap(R.id.record);
        // The second tap comes 100 ms into SlowMicrophone's 1-second prepare, while the take is
        // still starting.
        Thread.sleep(100);
        tap(R.id.record);
        Screens.await("take", () -> stored(ReflectionHelpers.getField(screen, "playRecordWorkerFragment")));
        Screens.idle();
        // The timer still runs after the stop tap, so that tap was ignored; the third tap stops
        // the take.
        assertTrue((Boolean) ReflectionHelpers.getField(time, "mStarted"));
        tap(R.id.record);
        assertFalse((Boolean) ReflectionHelpers.getField(time, "mStarted"));
        assertEquals("Take 1", ((TextView) screen.findViewById(R.id.record_take_text)).getText().toString());

        // The same steps on a hosted fragment alone. Take 1 already exists from the screen part,
        // so this take is Take 2, and heard must hold just one start and one finish.
        RecordingTaskFragment recording = RecordingTaskFragment.newInstance(song.getId());
        Host host = host(recording);
        recording.startStopRecording();
        Thread.sleep(100);
        recording.startStopRecording();
        Screens.await("take", () -> stored(recording));
        Screens.idle();
        recording.startStopRecording();
        assertEquals(Arrays.asList("started Take 2", "finished Take 2"), host.heard);
    }

    /** A microphone that will not start: the user is told, no take is kept, and the next tap tries again. */
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aTakeTheMicrophoneCannotStartIsReportedAndTheNextTapTriesAgain() throws Exception {
        open();
        tap(R.id.record);
        // BusyMicrophone makes every start fail; each tap must give one toast, so the second tap
        // tried again.
        Screens.await("failure", () -> ShadowToast.shownToastCount() == 1);
        tap(R.id.record);
        Screens.await("second failure", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Failed to record.", ShadowToast.getTextOfLatestToast());

        RecordingTaskFragment recording = RecordingTaskFragment.newInstance(song.getId());
        Host host = host(recording);
        recording.startStopRecording();
        // Run alone, the fragment reports each failure through onRecordingMessageReceived, and no
        // take is stored at any point.
        Screens.await("failure", () -> host.heard.size() == 1);
        recording.startStopRecording();
        Screens.await("second failure", () -> host.heard.size() == 2);
        assertEquals(Arrays.asList("Failed to record.", "Failed to record."), host.heard);
        assertTrue(takes().isEmpty());
    }

    /** A take whose file is missing is reported at each tap; the player is never started unprepared. */
    @Test
    public void playingATakeWhoseFileIsMissingSaysSoEachTime() {
        take("Take 1");
        PlayerTaskFragment player = PlayerTaskFragment.newInstance();
        Host host = host(player);
        player.playRecording(takes().get(0));
        player.playRecording(takes().get(0));
        // Both attempts report the missing file, and no "playing" entry appears, so the player
        // never started.
        assertEquals(Arrays.asList("File does not exists.", "File does not exists."), host.heard);
    }

    /** A recorder slow to get ready, as on a busy device. */
    @Implements(MediaRecorder.class)
    public static class SlowMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            try {
                // Delays prepare by 1 second so a tap can arrive while the take is starting.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of letting the take start early.
                throw new AssertionError(e);
            }
            super.prepare();
        }
    }

    /** A microphone another app holds: the recorder does not start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            // Every start throws, as a recorder that cannot get the microphone would.
            throw new RuntimeException("start failed.");
        }
    }

    /** A screen for the take fragments that no screen of the app hosts; it notes what they report. */
    public static class Host extends FragmentActivity implements RecordingTaskFragment.RecordingCallbackListener,
            PlayerTaskFragment.OnPlayerCallbackListener {
        /**
         * Callbacks in the order they arrived; stop and progress callbacks are not logged.
         */
        final List<String> heard = new ArrayList<>();

        public void onRecordingMessageReceived(String message) {
            heard.add(message);
        }

        public void onRecordingStarted(String takeTitle) {
            heard.add("started " + takeTitle);
        }

        public void onRecordingFinished(Recordings recording) {
            heard.add("finished " + (recording != null ? recording.getTitle() : null));
        }

        public void onPlayerStartedPlaying(long baseTime, int duration, boolean isStartFromBeginning) {
            heard.add("playing");
        }

        public void onPlayerStoppedPlaying(boolean isComplete) {
        }

        public void onPlayerProgress(int i) {
        }

        public void onPlayerSentMessage(String s) {
            heard.add(s);
        }
    }

    private static Host host(Fragment fragment) {
        Host host = Robolectric.setupActivity(Host.class);
        // commitNow attaches the fragment at once, so the test can call it right after this
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "task").commitNow();
        return host;
    }

    /** Opens the song screen the way Home does. */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSong.class)
                .putExtra("Title", song.getSongName()).putExtra("songIndex", song.getId());
        screen = Robolectric.buildActivity(NewSong.class, intent).setup().get();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the test checks the screen.
        Screens.idle();
    }

    /** Taps record and waits for the recording thread to store the take. */
    private Recordings startTake() throws Exception {
        screen.findViewById(R.id.record).performClick();
        Screens.await("take", () -> stored(ReflectionHelpers.getField(screen, "playRecordWorkerFragment")));
        Screens.idle();
        List<Recordings> all = takes();
        // Takes are ordered by id, so the last one is the take just stored.
        return all.get(all.size() - 1);
    }

    /** Whether the fragment's recording thread has stored the take it is recording. */
    private static boolean stored(Object fragment) {
        Recordings take = ReflectionHelpers.getField(fragment, "onGoingRecording");
        // A take with an id has been inserted into the store, not just created.
        return take != null && take.getId() != null;
    }

    /** The host's part: the shadow recorder writes no audio, so the take's file is made here. */
    private File recorded(Recordings take) {
        File file = new File(Environment.getExternalStorageDirectory(),
                "Songwriter's_Pad/" + song.getUserId() + "/" + song.getId() + "/" + take.getFileName());
        try {
            // The check fails unless recording has already made the song's folder and the file
            // does not exist yet.
            assertTrue(file.getParentFile().isDirectory() && file.createNewFile());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    private void take(String title) {
        Recordings take = new Recordings();
        take.setSongId(song.getId());
        take.setUserId("0");
        take.setTitle(title);
        // Spaces become underscores, so "Take 1" is stored as Take_1.m4a; no file is created.
        take.setFileName(title.replace(' ', '_') + ".m4a");
        SWPApplication.getDaoSession().getRecordingsDao().insert(take);
    }

    private List<Recordings> takes() {
        // Ascending id puts the takes in the order they were stored.
        return SWPApplication.getDaoSession().getRecordingsDao().queryBuilder()
                .where(RecordingsDao.Properties.SongId.eq(song.getId())).orderAsc(RecordingsDao.Properties.Id).list();
    }

    private static String laidOut(RecyclerView rows) {
        // measure with 0 specs and a 1000 by 2000 layout make the RecyclerView bind its rows, so
        // getChildAt and the text reads find views.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return Screens.texts(rows);
    }
}
