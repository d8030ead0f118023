// Stand-in for Dropbox's sign-in page (not rebuilt), for runs under Robolectric. It answers the
// sign-in that Auth.startOAuth2Authentication started: it runs the SDK's AuthActivity, reads the
// sign-in page that opens, and sends back what Dropbox sends when the user allows access, the
// redirect db-<app key>://1/connect carrying the token, the account id and the page's state.
// Auth.getOAuth2Token() then gives the token, as after a real sign-in.
package com.norrorio.swpad.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class DropboxSignIn {

    private DropboxSignIn() {
    }

    /**
     * Signs in the sign-in started from the given activity, which is paused meanwhile and then
     * resumed, as when the user comes back from Dropbox.
     *
     * @return whether a sign-in had been started and the token was handed back
     */
    public static boolean signIn(ActivityController<? extends Activity> from, String token, String uid) {
        Intent authIntent = shadowOf(from.get()).getNextStartedActivity();
        if (authIntent == null || authIntent.getComponent() == null
                || !AuthActivity.class.getName().equals(authIntent.getComponent().getClassName())) {
            return false;
        }
        from.pause();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        Uri redirect = new Uri.Builder().scheme("db-" + page.getQueryParameter("k")).authority("1").path("connect")
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", token)
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("state", page.getQueryParameter("state")).build();
        auth.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        auth.pause().stop().destroy();
        from.resume();
        return token.equals(Auth.getOAuth2Token());
    }
}
