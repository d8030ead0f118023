/*
 * Drives the sign-in, sign-up, sync settings, upgrade and song import screens against the sync
 * server that StandIns starts. Form helpers type into fields by view id and tap the buttons. They
 * then wait with Screens.await until the task fragment under "task_signUp" or "task_signIn" is
 * gone, which is how they know the server's answer was handled. opened takes the next started
 * activity off the application's queue, so calls must match the order in which the app starts
 * screens. The server keeps its accounts between tests, so every test makes a fresh user name.
 */
package com.norrorio.swpad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.norrorio.swpad.R;
import com.norrorio.swpad.Screens;
import com.norrorio.swpad.StandIns;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.service.SyncTest;
import com.norrorio.swpad.spsync.SPSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void startServer() throws Exception {
        StandIns.start();
        // Marks external storage mounted, which the import check relies on when it looks for the
        // take's file there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void signUpSignInAndForgotPassword() throws Exception {
        // nanoTime gives a name no earlier sign-up in this JVM has registered, since the same
        // server keeps every account.
        String name = "user" + System.nanoTime();
        SPLogin login = Robolectric.setupActivity(SPLogin.class);
        signUp(login, name + "@mail.test", name, "secret");
        // After a sign-up the latest dialog is a MaterialDialog whose content names the new user.
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains(name));

        signIn(login, name, "wrong");
        assertEquals("Username or password is incorrect.", ShadowToast.getTextOfLatestToast());
        // A wrong password shows the server's message as a toast and leaves the user signed out.
        assertFalse(GlobalConfig.isUserLoggedIn());

        signIn(login, name, "secret");
        // A good sign-in finishes the login screen and starts Home.
        assertTrue(login.isFinishing());
        opened(Home.class);
        assertEquals(name, GlobalConfig.getSPSyncUserName());
        // Signing in gives the Tutorial song the signed-in user's id.
        assertEquals(GlobalConfig.getSPSyncUserId(), SyncTest.song("Tutorial").getUserId());

        login.findViewById(R.id.txt_forgot_password).performClick();
        MaterialDialog forgot = Screens.dialog(login, "alertForgotPassword");
        // Masked so only the input class is compared, whatever variation bits are set.
        assertEquals(InputType.TYPE_CLASS_TEXT, forgot.getInputEditText().getInputType() & InputType.TYPE_MASK_CLASS);
        Screens.enter(forgot, name + "@mail.test");
        // The answer arrives on another thread, so the toast is awaited rather than read at once.
        awaitToast("Your password has been sent to your email address.");
    }

    @Test
    public void syncAccountScreen() throws Exception {
        UserSong song = SyncTest.newSong("Offline");
        // The song and its take are made before signing in, so they are what the import further
        // down picks up.
        SyncTest.take(song, "Take 1");
        String name = signedIn();
        // a plan left from before, which the server's answer replaces
        GlobalConfig.setSpSyncAccountType(GlobalConfig.SPSYNC_ACCOUNT_TYPE_TEAM_WRITERS);

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        tap(settings, "My SP Sync Account");
        // The screen the tap started is built from the app's own intent, so it sees the same
        // extras.
        SyncSettingsActivity sync = Robolectric.buildActivity(SyncSettingsActivity.class, opened(SyncSettingsActivity.class)).setup().get();
        // The wait ends when no fragment is left under this tag, which the test takes as the usage
        // answer having been handled.
        Screens.await("usage", () -> sync.getSupportFragmentManager().findFragmentByTag("tag_de_register") == null);
        String rows = rows(sync);
        // The rows are the failure message, so a failing run shows the whole screen; "Free"
        // confirms the server's answer replaced the plan set above.
        assertTrue(rows, rows.contains("Signed in as: " + GlobalConfig.getSPSyncUserName()) && rows.contains("Account - Free 50 MB")
                && rows.contains("Amount Used - 0 KB of 50 MB"));

        tap(sync, "Sync with Wifi only");
        // The tap turns on the Wi-Fi only setting.
        assertTrue(GlobalConfig.getWIFISyncStatus());

        tap(sync, "Need More Space?");
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, opened(UpgradeActivity.class)).setup().get();
        tap(upgrade, "Solo");
        assertEquals("Unable to purchase", ShadowToast.getTextOfLatestToast());
        assertFalse(upgrade.isFinishing());
        // A failed purchase keeps the upgrade screen open and the account on the free plan.
        assertEquals(GlobalConfig.SPSYNC_ACCOUNT_TYPE_FREE, GlobalConfig.getSpSyncAccountType());

        tap(sync, "Import Songs");
        Intent importIntent = opened(SongImportActivity.class);
        ActivityController<SongImportActivity> importer = Robolectric.buildActivity(SongImportActivity.class, importIntent).setup();
        RecyclerView list = (RecyclerView) importer.get().findViewById(R.id.song_import_recycler_view);
        list.measure(0, 0);
        // A fixed measure and layout make the RecyclerView create its rows; without them
        // findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The process is killed in the background: the screen comes back from its saved state alone.
        Bundle saved = new Bundle();
        // Pause, save and stop in the order the platform uses, so the chosen row must survive in
        // the saved bundle alone.
        importer.pause().saveInstanceState(saved).stop();
        // A new instance is set up from the same intent and the saved bundle, and the done action
        // must still see the chosen song.
        SongImportActivity songImport = Robolectric.buildActivity(SongImportActivity.class, importIntent).setup(saved).get();
        songImport.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        Recordings take = song.getRecordings().get(0);
        assertEquals(GlobalConfig.getSPSyncUserId(), song.getUserId());
        assertEquals(song.getUserId(), take.getUserId());
        // The take's file must sit under the user's id and the song's id on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + song.getUserId() + "/" + song.getId() + "/" + take.getFileName()).exists());

        // The row's text is this prefix followed by the name, so matching on the prefix finds it.
        tap(sync, "Signed in as: ");
        Screens.dialog(sync, "alert_sign_out").getActionButton(DialogAction.POSITIVE).performClick();
        opened(SPLogin.class);
        // Confirming sign-out opens the login screen and clears the signed-in flag.
        assertFalse(GlobalConfig.isUserLoggedIn());

        signIn(Robolectric.setupActivity(SPLogin.class), name, "secret");
        opened(Home.class);
        // Set up directly rather than through a tap, since only its list is needed.
        SyncSettingsActivity again = Robolectric.setupActivity(SyncSettingsActivity.class);
        Screens.await("usage", () -> again.getSupportFragmentManager().findFragmentByTag("tag_de_register") == null);
        // the password was changed on another device: the server refuses
        String password = GlobalConfig.getSPSyncUserPassword();
        GlobalConfig.updatePrefString(GlobalConfig.SPSYNC_PASSWORD, "changed");
        tap(again, "Deregister all my devices");
        Screens.await("refusal", () -> again.getSupportFragmentManager().findFragmentByTag("tag_de_register") == null);
        // The refused request shows this toast and leaves the user signed in.
        assertEquals("Can't get response from server", ShadowToast.getTextOfLatestToast());
        assertTrue(GlobalConfig.isUserLoggedIn());
        // The stored password is put back so the second deregister is accepted.
        GlobalConfig.updatePrefString(GlobalConfig.SPSYNC_PASSWORD, password);
        tap(again, "Deregister all my devices");
        opened(SPLogin.class);
        assertFalse(GlobalConfig.isUserLoggedIn());
        // Deregistering signs out and clears the Device ID as well.
        assertNull(GlobalConfig.getDeviceId());
    }

    @Test
    public void signUpChecksItsFieldsFirst() throws Exception {
        SPLogin login = Robolectric.setupActivity(SPLogin.class);
        int[] fields = {R.id.txt_signup_email, R.id.txt_signup_confirm_email, R.id.txt_signup_username, R.id.txt_signup_password,
                R.id.txt_signup_confirm_password};
        // Each case breaks one field: the index in its first element picks both the form slot and
        // the EditText whose error is read. For example, case "2" types the 4-letter "abcd" as the
        // username, which is refused because it must be longer than 4.
        String[][] cases = {{"0", "me@mail", "Please enter valid email address."}, {"1", "you@mail.test", "Oops! Email addresses don't match."},
                {"2", "abcd", "Username must be greater than 4 characters."}, {"3", "abcd", "Password must be greater than 4 characters."},
                {"4", "secrets", "'Oops! Passwords don't match."}};
        for (String[] each : cases) {
            // A fresh valid form on each pass, so only one field is wrong at a time.
            String[] form = {"me@mail.test", "me@mail.test", "steady", "secret", "secret"};
            form[Integer.parseInt(each[0])] = each[1];
            signUp(login, form);
            assertEquals(each[2], String.valueOf(((EditText) login.findViewById(fields[Integer.parseInt(each[0])])).getError()));
            // No sign-up task exists, so the checks stop the form before any request is sent.
            assertNull(login.getSupportFragmentManager().findFragmentByTag("task_signUp"));
        }
    }

    @Test
    public void takenNamesAFullDeviceListAnUnknownEmailAndAFailedDeviceIdGetTheirMessages() throws Exception {
        String name = "user" + System.nanoTime();
        SPLogin login = Robolectric.setupActivity(SPLogin.class);
        signUp(login, name + "@mail.test", name, "secret");
        // Same email with a new username; the next call reverses this, with a new email and the
        // taken username.
        signUp(login, name + "@mail.test", name + "x", "secret");
        assertEquals("This email address has already been registered. Please Sign In.", ShadowToast.getTextOfLatestToast());
        signUp(login, "x" + name + "@mail.test", name, "secret");
        assertEquals("This username has already been taken. Please try again.", ShadowToast.getTextOfLatestToast());

        // Each pass uses a fresh Device ID and a fresh login screen; after the sixth pass the
        // latest toast reports the device limit and that screen stays open.
        for (int device = 1; device <= 6; device++) {
            GlobalConfig.setDeviceId("device" + device);
            signIn(login = Robolectric.setupActivity(SPLogin.class), name, "secret");
        }
        assertEquals("Device limit reached for this user", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.txt_forgot_password).performClick();
        Screens.enter(Screens.dialog(login, "alertForgotPassword"), "nobody@mail.test");
        awaitToast("Email address not found. Please try again.");

        // no Device ID yet, and its request fails (the server answers 404)
        GlobalConfig.setDeviceId(null);
        // Only the path changes; host and port stay, so the request still reaches the server.
        GlobalConfig.updatePrefString(GlobalConfig.SYNC_SERVER_ADDRESS, StandIns.sync.baseAddress().replace("swp_users", "gone"));
        signUp(login, "y" + name + "@mail.test", "y" + name, "secret");
        assertEquals("Failed to get a response from the server.", ShadowToast.getTextOfLatestToast());
    }

    /** Answers that come after the sign-up screen has gone are dropped: the Device ID's, then the sign-up's. */
    @Test
    public void answersToASignUpLeftBeforeTheyCameAreDropped() throws Exception {
        leaveSignUp("user" + System.nanoTime());
        // The wait ends once a Device ID is stored, so that answer is still handled after the
        // screen is gone; the test passes if nothing fails on the way.
        Screens.await("Device ID", () -> GlobalConfig.getDeviceId() != null);

        // The private request queue is read by reflection so the test can learn when the next
        // request finishes.
        RequestQueue queue = ReflectionHelpers.getField(SPSync.getInstance(RuntimeEnvironment.getApplication()), "mRequestQueue");
        AtomicBoolean answered = new AtomicBoolean();
        queue.addRequestFinishedListener(request -> answered.set(true));
        leaveSignUp("user" + System.nanoTime());
        // A Device ID is now stored, so this wait is on the sign-up request itself finishing.
        Screens.await("sign up", answered::get);
    }

    /** Signs up and in on SPLogin as a new user (password "secret"); the user's name. */
    public static String signedIn() throws Exception {
        // Also used by other test classes that need a signed-in user.
        String name = "user" + System.nanoTime();
        SPLogin login = Robolectric.setupActivity(SPLogin.class);
        signUp(login, name + "@mail.test", name, "secret");
        signIn(login, name, "secret");
        opened(Home.class);
        return name;
    }

    /** The screen the app opened last, which must be of the class. */
    public static Intent opened(Class<?> screen) throws Exception {
        // Awaited because the start can follow an answer from another thread; peek leaves the
        // intent in place, and getNextStartedActivity then removes it, so the next call sees the
        // screen after it.
        Screens.await(screen.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void signUp(SPLogin login, String email, String name, String password) throws Exception {
        // The email and the password are each typed twice, once into their confirmation field.
        signUp(login, email, email, name, password, password);
    }

    /** Fills the sign-up form and taps Sign Up. */
    private static void signUp(SPLogin login, String... fields) throws Exception {
        send(login, fields);
        // Idling first lets the task fragment be added, so the await cannot see an absent fragment
        // before the request has begun.
        Screens.idle();
        Screens.await("sign up", () -> login.getSupportFragmentManager().findFragmentByTag("task_signUp") == null);
    }

    /** Sends a sign-up as a new user and leaves the screen (back) before any answer comes. */
    private static void leaveSignUp(String name) {
        ActivityController<SPLogin> screen = Robolectric.buildActivity(SPLogin.class).setup();
        send(screen.get(), name + "@mail.test", name + "@mail.test", name, "secret", "secret");
        // Commits the sign-up task before the screen is finished, so the request is under way when
        // the screen goes.
        screen.get().getSupportFragmentManager().executePendingTransactions();
        screen.get().finish();
        // Full teardown while the answers are still to come.
        screen.pause().stop().destroy();
    }

    private static void send(SPLogin login, String... fields) {
        // Switches the screen to its sign-up page.
        login.findViewById(R.id.txt_need_account).performClick();
        type(login, R.id.txt_signup_email, fields[0]);
        type(login, R.id.txt_signup_confirm_email, fields[1]);
        type(login, R.id.txt_signup_username, fields[2]);
        type(login, R.id.txt_signup_password, fields[3]);
        type(login, R.id.txt_signup_confirm_password, fields[4]);
        View toSignIn = login.findViewById(R.id.txt_signup_to_login);
        ViewGroup page = (ViewGroup) toSignIn.getParent();
        // The Sign Up button is taken by position, as the sibling just before the link to the
        // sign-in page, so it relies on that layout order.
        page.getChildAt(page.indexOfChild(toSignIn) - 1).performClick();
    }

    private static void signIn(SPLogin login, String name, String password) throws Exception {
        type(login, R.id.username, name);
        type(login, R.id.password, password);
        login.findViewById(R.id.btn_signIn).performClick();
        Screens.idle();
        // Same wait as in signUp: idle first, then wait for the sign-in task fragment to go.
        Screens.await("sign in", () -> login.getSupportFragmentManager().findFragmentByTag("task_signIn") == null);
    }

    private static void type(SPLogin login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private static void awaitToast(String text) throws Exception {
        Screens.await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String rows(android.app.Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.sync_settings_list_view);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for every position, so rows are
            // read whether or not they are on screen.
            out.append(Screens.texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** Taps the row of the screen's list that shows the text. */
    private static void tap(android.app.Activity activity, String text) {
        ListView list = (ListView) activity.findViewById(R.id.sync_settings_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Screens.texts(row).contains(text)) {
                // Position and id are both the index; the click reaches the list's item click
                // listener as a tap would.
                list.performItemClick(row, i, i);
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }
}
