/*
 * Sets up app-wide state when the process starts: the preferences first, then the database session
 * shared through getDaoSession, then a local broadcast receiver that signs the user out when sync
 * reports an account problem.
 */
package com.norrorio.swpad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.norrorio.swpad.activity.SPLogin;
import com.norrorio.swpad.dao.DaoMaster;
import com.norrorio.swpad.dao.DaoSession;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.support.SWPDBUpdateHelper;

public class SWPApplication extends Application {

    /**
     * Static so any code can reach the session without a Context; it is null until onCreate has
     * run.
     */
    private static DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalConfig.initializePreferences(this);
        SWPDBUpdateHelper helper = new SWPDBUpdateHelper(this, null);
        daoSession = new DaoMaster(helper.getDatabase()).newSession();
        // The receiver field is filled by its initializer when the object is built, which happens
        // before onCreate, so it is not null here; it stays registered for the life of the
        // process.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncAccountReceiver, new IntentFilter(GlobalConfig.APPLICATION_BROADCAST_INTENT_ID));
    }

    /**
     * SPSyncService reports a refused password or a deregistered device: the login is cleared as
     * after a deregistration in SyncSettingsActivity, and the user is sent to sign in again.
     */
    private final BroadcastReceiver syncAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type extra reads as 0, and any type other than the deregistered one is
            // handled as an expired password.
            boolean deRegistered = intent.getIntExtra("type", 0) == GlobalConfig.BROADCAST_DEVICE_DE_REGISTERED;
            if (deRegistered) {
                GlobalConfig.setDeviceId(null);
            }
            GlobalConfig.clearLoggedInUserDetails();
            GlobalConfig.showToast(context, deRegistered ? "Your device has been deregistered from Cloud. Please log in again"
                    : "Your password has expired. Please Sign In again.", Toast.LENGTH_SHORT);
            Intent intentLogin = new Intent(context, SPLogin.class);
            // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK drops the
            // current back stack so Back cannot return to the signed-out session.
            intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentLogin);
        }
    };

    public static DaoSession getDaoSession() {
        return daoSession;
    }
}
