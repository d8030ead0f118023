/*
 * Drives the settings screen opened from Home through Robolectric and checks what its choices
 * change elsewhere in the app. The tests cover note defaults and date format, the Dropbox link and
 * share flow, and the Pro upgrade. Note defaults must reach a newly created song, and the chosen
 * date format must appear in Home's list. Unlinking Dropbox must make the share menu ask for
 * sign-in. Upgrade and restore against PaidStore must leave lite mode on. Each test builds a fresh
 * Home, opens settings from the intent Home starts, and returns through back(), which resumes Home
 * so its list and menu are read again.
 */
package com.norrorio.swpad.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.Screens;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.stubs.DropboxSignIn;
import com.norrorio.swpad.util.PaidStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Home's controller, shared by the helpers; opened() pauses it and back() resumes it around
     * each settings visit.
     */
    private ActivityController<Home> home;

    @Before
    public void startHome() {
        // setup() creates, starts and resumes Home, so its menu and list exist before a test uses
        // them.
        home = Robolectric.buildActivity(Home.class).setup();
    }

    @After
    public void unpaid() {
        // PaidStore is reached only through static calls, so it is reset after every test;
        // otherwise the premium purchase made by aPaidStoreWhoseReceiptIsRefusedKeepsLiteMode
        // would still be there for later tests.
        PaidStore.reset();
    }

    @Test
    public void notesDefaultsGoToANewSongAndTheDateFormatToHomesList() {
        ActivityController<SettingsActivity> settings = openSettings();
        tap(settings.get(), "Author");
        // Each text row opens a MaterialDialog; latestDialog fetches it only after tap has idled,
        // and Screens.enter types the value into it.
        Screens.enter(latestDialog(), "Ann Writer");
        tap(settings.get(), "Co-Author");
        Screens.enter(latestDialog(), "Bo Helper");
        tap(settings.get(), "Publisher");
        Screens.enter(latestDialog(), "Tune House");
        tap(settings.get(), "Date Format");
        Screens.choose(latestDialog(), "yyyy-MM-dd");
        String screen = Screens.texts(settings.get().getWindow().getDecorView());
        // Rows read "title - value", one per line and in this order; the whole screen text is the
        // assertion message, so a failure shows what was there.
        assertTrue(screen, screen.contains("Author - Ann Writer\nCo-Author - Bo Helper\nPublisher - Tune House\nDate Format - yyyy-MM-dd"));
        // Settings is torn down and Home resumed before Home's list is read, so the list reflects
        // the new date format.
        back(settings);

        String list = Screens.texts(home.get().getWindow().getDecorView());
        // Today's date is formatted with the same pattern, so the list must hold at least one
        // entry dated today.
        assertTrue(list, list.contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        home.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        Screens.enter(Screens.dialog(home.get(), "New_Song_Alert"), "Rainy Day");
        // Looks the new song up by name; unique() returns null when no row matches.
        UserSong song = SWPApplication.getDaoSession().getUserSongDao().queryBuilder()
                .where(UserSongDao.Properties.SongName.eq("Rainy Day")).unique();
        // All three defaults are joined with "|" so one assertion checks author, co-author and
        // publisher together.
        assertEquals("Ann Writer|Bo Helper|Tune House", song.getAuthor() + "|" + song.getCoAuthor() + "|" + song.getPublisher());
    }

    @Test
    public void dropboxLinksThenUnlinksSoShareAsksToSignInAndTheSyncRowOpensTheAccount() {
        ActivityController<SettingsActivity> settings = openSettings();
        tap(settings.get(), "Link Dropbox Account");
        // DropboxSignIn completes the sign-in the tap started, using this token; it must report
        // success and the token must then be stored in GlobalConfig.
        assertTrue(DropboxSignIn.signIn(settings, "token-24", "2424"));
        assertEquals("token-24", GlobalConfig.getDropboxAccessToken());
        tap(settings.get(), "Unlink Dropbox Account");
        assertEquals("Dropbox account unlinked", ShadowToast.getTextOfLatestToast());
        // After unlinking, the same row reads "Link Dropbox Account" again.
        assertTrue(Screens.texts(settings.get().getWindow().getDecorView()).contains("Link Dropbox Account"));

        tap(settings.get(), "My SP Sync Account");
        // Only the started intent is checked; SyncSettingsActivity itself is never built.
        assertEquals(SyncSettingsActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());

        // The Tutorial's id is needed as "songIndex" so NewSong opens that song.
        UserSong tutorial = SWPApplication.getDaoSession().getUserSongDao().queryBuilder()
                .where(UserSongDao.Properties.SongName.eq("Tutorial")).unique();
        NewSong song = Robolectric.buildActivity(NewSong.class, new Intent().putExtra("Title", "Tutorial")
                .putExtra("songIndex", tutorial.getId())).setup().get();
        song.findViewById(R.id.export).performClick();
        Screens.choose(Screens.dialog(song, "share_alert"), "DropBox");
        // The unlink cleared the token, so choosing DropBox yields only the sign-in toast and no
        // upload.
        assertEquals("Please sign-in to Dropbox in Settings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeFromHomeAndRestoreAreRefusedByTheUnpaidStoreAndLiteModeStays() {
        // The app starts in lite mode, so Home's toolbar offers the upgrade item.
        assertTrue(upgradeOffered());
        home.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_upgrade_to_pro));
        // Confirming the upgrade dialog opens settings, which opened() verifies.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        ActivityController<SettingsActivity> settings = opened(home.get(), SettingsActivity.class);

        tap(settings.get(), "Upgrade to Pro");
        // With nothing bought in PaidStore the purchase fails; the progress view must be hidden
        // again afterwards.
        assertEquals("Unable to purchase", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, settings.get().findViewById(R.id.progress_view).getVisibility());
        tap(settings.get(), "Restore Purchase");
        assertEquals("No purchase found under this account", ShadowToast.getTextOfLatestToast());
        assertLite(settings);
        back(settings);

        // Back on Home, the upgrade item is still visible because lite mode held.
        assertTrue(upgradeOffered());
        home.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        // Adds a second song next to the one Home already lists, which reaches the limit the later
        // toast names.
        Screens.enter(Screens.dialog(home.get(), "New_Song_Alert"), "Second");
        // Pause and resume let Home take in the new song before the next new-song request.
        home.pause().resume();
        home.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        // The third new song is refused with this toast.
        assertEquals("Number of songs is limited to 2. Please upgrade to Songwriter Pad Pro.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidStoreWhoseReceiptIsRefusedKeepsLiteMode() throws Exception {
        // A premium purchase is put in the store, so the upgrade and restore flows get a receipt,
        // and the app then rejects that receipt.
        PaidStore.buy(GlobalConfig.SKU_PREMIUM);
        ActivityController<SettingsActivity> settings = openSettings();
        tap(settings.get(), "Upgrade to Pro");
        assertEquals("Invalid Purchase receipt", ShadowToast.getTextOfLatestToast());
        tap(settings.get(), "Restore Purchase");
        assertEquals("Invalid Purchase receipt", ShadowToast.getTextOfLatestToast());
        assertLite(settings);
    }

    private boolean upgradeOffered() {
        // Idles first so menu updates queued by the last action have run before the item's
        // visibility is read.
        Screens.idle();
        return ((Toolbar) home.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_upgrade_to_pro).isVisible();
    }

    /**
     * Lite mode holds when the flag is still set, settings is still open and its upgrade row is
     * still listed.
     */
    private void assertLite(ActivityController<SettingsActivity> settings) {
        assertTrue(GlobalConfig.isAppInLiteMode());
        assertFalse(settings.get().isFinishing());
        assertTrue(Screens.texts(settings.get().getWindow().getDecorView()).contains("Upgrade to Pro"));
    }

    private ActivityController<SettingsActivity> openSettings() {
        home.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        return opened(home.get(), SettingsActivity.class);
    }

    /**
     * Reads the last intent started by from, checks its target class, pauses Home as if covered,
     * and builds the new screen from that very intent so its extras arrive.
     */
    private <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        home.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    private void back(ActivityController<SettingsActivity> settings) {
        // Settings goes through pause, stop and destroy before Home resumes.
        settings.pause().stop().destroy();
        home.resume();
    }

    private static MaterialDialog latestDialog() {
        // Idles first so a dialog shown by queued work exists; the cast throws ClassCastException
        // if the latest dialog is not a MaterialDialog.
        Screens.idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the settings row whose title starts with the text. */
    private static void tap(SettingsActivity settings, String title) {
        ListView list = (ListView) settings.findViewById(R.id.sync_settings_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row's view from the adapter instead of reading visible children, so rows
            // outside the screen are found too; startsWith matches rows that add a value after the
            // title, such as "Author - Ann Writer".
            if (Screens.texts(list.getAdapter().getView(i, null, list)).startsWith(title)) {
                // Clicks with no view, passing the position as both position and id.
                list.performItemClick(null, i, i);
                Screens.idle();
                return;
            }
        }
        // Fails the test when no row title starts with the text.
        throw new AssertionError("No row " + title);
    }
}
