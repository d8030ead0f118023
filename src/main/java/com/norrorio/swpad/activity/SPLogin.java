/*
 * Hosts sign-in and sign-up forms in one ViewFlipper, with child 0 for sign-in and child 1 for
 * sign-up, and checks input locally before handing network work to task fragments added by tag
 * without a container. Those fragments report back through the signIn* and signUp* callbacks,
 * which show or hide a touch-blocking progress overlay, remove the fragment by its tag, and then
 * open Home or show a toast. After recreation, a task fragment still registered under its tag
 * brings the overlay back, and saved state restores the flipper child and the title.
 * Forgot-password runs through a GSAlertDialog whose positive answer sends an SPSync request, and
 * a successful sign-in hands a tutorial song stored under user id "0" to the synced user.
 */
package com.norrorio.swpad.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.fragments.SignInTaskFragment;
import com.norrorio.swpad.fragments.SignUpTaskFragment;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.spsync.SPSync;
import com.norrorio.swpad.support.GSAlertDialog;
import com.norrorio.swpad.support.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the link clicks, the task-fragment callbacks and the dialog answers; sign-in and
 * sign-up results reach this screen through the fragment callbacks.
 */
public class SPLogin extends AppCompatActivity implements View.OnClickListener,
        SignInTaskFragment.SignInTaskFragmentCallback, SignUpTaskFragment.OnSignUpResponseListener,
        GSAlertDialog.GSAlertDialogResponseListener {

    /**
     * Opened by the TOS and privacy links, but only when some activity can handle the view intent.
     */
    private static final String TERMS_OF_SERVICE_URL = "http://app.example/tos.html";
    private static final String PRIVACY_POLICY_URL = "http://app.example/privacy.html";

    /**
     * onCreate and removeFragment look task fragments up by these same tags, so a tag change
     * applies to both ends.
     */
    private static final String TASK_FRAGMENT_SIGN_IN = "task_signIn";
    private static final String TASK_FRAGMENT_SIGN_UP = "task_signUp";

    /**
     * gsAlertDialogResponsePositive matches dialog.getTag() against this value to tell which
     * dialog answered.
     */
    private static final String ALERT_FORGOT_PASSWORD = "alertForgotPassword";

    private EditText mUsernameView;
    private EditText mPasswordView;
    private View mProgressView;

    private ViewFlipper viewFlipper;
    /**
     * Stores the flipper child index (0 sign-in, 1 sign-up) across recreation.
     */
    private static final String STATE_KEY_VIEW = "state_view";
    private EditText mEmailIdView;
    private EditText mConfirmEmailIdView;
    private EditText mSignUpUsernameView;
    private EditText mSignUpPasswordView;
    private EditText mSignUpConfirmPasswordView;

    /**
     * Static, so it outlives a single activity instance; it starts at 0, so the first press always
     * fails the 2-second test and shows the toast.
     */
    private static long lastBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splogin);

        setTitle("Sign In");

        mUsernameView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);

        Button btn_signIn = (Button) findViewById(R.id.btn_signIn);
        // Sign-in goes through its own listener and not through this.onClick, so the onClick
        // switch needs no case for it.
        btn_signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });


        viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);

        mEmailIdView = (EditText) findViewById(R.id.txt_signup_email);
        mConfirmEmailIdView = (EditText) findViewById(R.id.txt_signup_confirm_email);
        mSignUpUsernameView = (EditText) findViewById(R.id.txt_signup_username);
        mSignUpPasswordView = (EditText) findViewById(R.id.txt_signup_password);
        mSignUpConfirmPasswordView = (EditText) findViewById(R.id.txt_signup_confirm_password);

        // Underline the TOS and privacy policy links
        TextView tos = (TextView) findViewById(R.id.txt_tos);
        tos.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        TextView privacyPolicy = (TextView) findViewById(R.id.txt_privacy_policy);
        privacyPolicy.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        // These three links are handled by the onClick switch below.
        findViewById(R.id.txt_need_account).setOnClickListener(this);
        findViewById(R.id.txt_signup_to_login).setOnClickListener(this);
        findViewById(R.id.txt_forgot_password).setOnClickListener(this);

        findViewById(R.id.txt_tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(TERMS_OF_SERVICE_URL));
                // startActivity throws when no activity resolves the intent, so this check makes
                // the tap do nothing when there is no browser.
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                }
            }
        });

        findViewById(R.id.txt_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(PRIVACY_POLICY_URL));
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                }
            }
        });

        // Progress
        mProgressView = findViewById(R.id.progress_view);

        // Set touch listener to stop unwanted taps, when activity is in progress
        mProgressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps taps from reaching the form under the overlay while
                // it is visible.
                return true;
            }
        });

        // The fragment manager keeps task fragments across configuration changes, so finding one
        // here means a task is still running and the overlay is shown again.
        FragmentManager fm = getSupportFragmentManager();

        // Show progress if a sign-in or sign-up task is already running
        SignInTaskFragment signinFrag = (SignInTaskFragment) fm.findFragmentByTag(TASK_FRAGMENT_SIGN_IN);
        Fragment signupFrag = fm.findFragmentByTag(TASK_FRAGMENT_SIGN_UP);

        if (signinFrag != null || signupFrag != null) showProgress(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/home button runs handleBack and then still falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard, requires both fields to be non-empty, then shows progress and adds a
     * SignInTaskFragment with the credentials and device id; the outcome arrives through the
     * signIn* callbacks.
     */
    public void attemptLogin() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only emptiness is checked here, not the five-character rule used for sign-up.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Runs after the password check, so when both fields are empty both get errors but focus
        // lands on the username.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            focusView = mUsernameView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .add(SignInTaskFragment.newInstance(username, password, GlobalConfig.getDeviceId()), TASK_FRAGMENT_SIGN_IN)
                    .commit();
        }
    }

    /**
     * Checks in this order: email format, email match, username length, password length, confirm
     * match. The first failure sets an error on its field and returns, so each attempt shows at
     * most one error.
     */
    public void attemptSignUp(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmailIdView.getWindowToken(), 0);

        if (isEmailValid(mEmailIdView.getText())) {

            if (!mEmailIdView.getText().toString().trim().equals(mConfirmEmailIdView.getText().toString().trim())) {
                mConfirmEmailIdView.setError("Oops! Email addresses don't match.");
                return;
            }
        } else {
            mEmailIdView.setError("Please enter valid email address.");
            return;
        }

        String userName = mSignUpUsernameView.getText().toString().trim();
        if (!isUsernameValid(userName)) {
            mSignUpUsernameView.setError("Username must be greater than 4 characters.");
            return;
        }

        // The password is trimmed before it is checked and sent, so "  abcde " becomes "abcde" and
        // passes the more-than-4 rule.
        String password = mSignUpPasswordView.getText().toString().trim();
        if (!isPasswordValid(password)) {
            mSignUpPasswordView.setError("Password must be greater than 4 characters.");
            return;
        }

        String confirmPassword = mSignUpConfirmPasswordView.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPassword) || !password.equals(confirmPassword)) {
            mSignUpConfirmPasswordView.setError("'Oops! Passwords don't match.");
            return;
        }

        String emailId = mEmailIdView.getText().toString().trim();

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .add(SignUpTaskFragment.newInstance(emailId, userName, password), TASK_FRAGMENT_SIGN_UP)
                .commit();
    }

    private boolean isEmailValid(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(CharSequence password) {
        // More than 4 means at least five characters: "abcd" fails and "abcde" passes.
        return !TextUtils.isEmpty(password) && password.length() > 4;
    }

    private boolean isUsernameValid(CharSequence userName) {
        return !TextUtils.isEmpty(userName) && userName.length() > 4;
    }

    /**
     * Switches between VISIBLE and GONE; the callbacks pair true at a task's start with false on
     * completion or failure.
     */
    public void showProgress(final boolean show) {
        if (mProgressView != null) {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void handleBack() {
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t=10000 shows the toast and records 10000; another at 11500 passes
        // 10000+2000>11500 and exits, while one at 12500 shows the toast again.
        if (lastBackPressTime + 2000 > System.currentTimeMillis())
            super.onBackPressed();
        else
            Toast.makeText(getBaseContext(), "Press back again to exit!",
                    Toast.LENGTH_SHORT).show();
        // Recorded on every press, so each toast starts a new 2-second window.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // The flipper index is what onRestoreInstanceState reads back.
            int state = viewFlipper.getDisplayedChild();
            outState.putInt(STATE_KEY_VIEW, state);

            switch (state) {
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent, which lands on sign-in.
            int state = savedInstanceState.getInt(STATE_KEY_VIEW);
            viewFlipper.setDisplayedChild(state);

            // onCreate always sets "Sign In", so the title is set again here to match the restored
            // child.
            switch (state) {
                case 0:
                    setTitle("Sign In");
                    break;
                case 1:
                    setTitle("Sign Up");
                    break;
            }
        }
    }

    /**
     * Finds UserSong rows named "Tutorial" with user id "0", gives the first one the synced user
     * id and persists it with update; any further matches stay unchanged, and an empty result
     * changes nothing.
     */
    private void addTutorialSong() {
        // Move tutorial song to new user
        List<com.norrorio.swpad.dao.UserSong> tutorialSongList = SWPApplication.getDaoSession()
                .getUserSongDao().queryBuilder()
                .where(UserSongDao.Properties.SongName.eq("Tutorial"), UserSongDao.Properties.UserId.eq("0"))
                .list();

        if (tutorialSongList != null && tutorialSongList.size() > 0) {
            com.norrorio.swpad.dao.UserSong tutorialSong = tutorialSongList.get(0);

            tutorialSong.setUserId(GlobalConfig.getSPSyncUserId());

            SWPApplication.getDaoSession().getUserSongDao().update(tutorialSong);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Child index and title change together, using the same mapping as
            // onRestoreInstanceState.
            case R.id.txt_need_account: {
                viewFlipper.setDisplayedChild(1);
                setTitle("Sign Up");
            }
            break;
            case R.id.txt_signup_to_login: {
                viewFlipper.setDisplayedChild(0);
                setTitle("Sign In");
            }
            break;
            case R.id.txt_forgot_password: {
                // Shown through the framework fragment manager, not the support one used for task
                // fragments; its tag is what the response handler matches.
                GSAlertDialog gsAlertDialog = new GSAlertDialog.GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_FORGOT_PASSWORD)
                        .title("Forgot Password").build();
                gsAlertDialog.show(getFragmentManager(), ALERT_FORGOT_PASSWORD);
            }
        }
    }

    @Override
    public void gsAlertDialogResponsePositive(GSAlertDialog dialog, Object responseObject) {
        switch (dialog.getTag()) {
            case ALERT_FORGOT_PASSWORD: {
                String email = (String) responseObject;

                // Rejects null, empty and whitespace-only input, then checks and sends the trimmed
                // address.
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(email.trim())) {
                    email = email.trim();
                    if (isEmailValid(email)) {
                        SPSync.getInstance(getApplicationContext()).sendForgotPasswordRequest(
                                email, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // "100" shows the sent message, "401" shows the
                                            // server's "status" text, and any other non-empty code
                                            // shows not-found; an empty code shows nothing, and a
                                            // missing key throws JSONException, which is only
                                            // printed.
                                            String status = response.getString("response");
                                            if (!TextUtils.isEmpty(status)) {
                                                if (status.equals("100")) {
                                                    GlobalConfig.showToast(SPLogin.this, "Your password has been sent to your email address.", Toast.LENGTH_SHORT);
                                                } else if (status.equals("401")) {
                                                    GlobalConfig.showToast(SPLogin.this, response.getString("status"), Toast.LENGTH_LONG);
                                                } else {
                                                    GlobalConfig.showToast(SPLogin.this, "Email address not found. Please try again.", Toast.LENGTH_SHORT);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Network errors are only logged; the user sees no toast.
                                        Log.e("Forgot Pwd", "Error: " + error);
                                    }
                                });
                    } else {
                        GlobalConfig.showToast(this, "Please enter a valid email address.", Toast.LENGTH_SHORT);
                    }
                } else {
                    GlobalConfig.showToast(this, "Please enter a valid email address.", Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    public void gsAlertDialogResponseNegative(GSAlertDialog dialog) {
    }

    /*************************************
     * SIGN IN
     *************************************/
    @Override
    public void signInTaskStarted() {
        // Shows the overlay when the sign-in fragment reports that its task started.
        showProgress(true);
    }

    @Override
    public void signInSuccessful() {
        // Hands over the tutorial song and removes the task fragment, then starts Home and calls
        // finish() so back does not return to this screen.
        addTutorialSong();
        removeFragment(TASK_FRAGMENT_SIGN_IN);

        startActivity(new Intent(this, Home.class));
        finish();
    }

    @Override
    public void signInFailed(VolleyError error, String message) {
        // Any exception from the removal or the toast is printed and swallowed.
        try {
            removeFragment(TASK_FRAGMENT_SIGN_IN);
            showProgress(false);

            if (!TextUtils.isEmpty(message)) {
                GlobalConfig.showToast(getApplicationContext(), message, Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void signInTaskCompleted() {
        // Hides progress and removes the fragment; calling it after signInFailed does no harm
        // because removeFragment skips a missing tag.
        showProgress(false);

        removeFragment(TASK_FRAGMENT_SIGN_IN);
    }

    /**
     * commitAllowingStateLoss lets removal run even when a callback arrives after
     * onSaveInstanceState, where commit() would throw IllegalStateException; if no fragment has
     * the tag, nothing happens.
     */
    private void removeFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /*************************************
     * SIGN UP
     *************************************/

    @Override
    public void signUpTaskStarted() {
        // Shows the overlay when the sign-up fragment reports that its task started.
        showProgress(true);
    }

    @Override
    public void signUpSuccessful() {
        // Only switches back to the sign-in form; hiding progress and removing the fragment happen
        // in signUpTaskFinished.
        viewFlipper.setDisplayedChild(0);
        setTitle("Sign In");
    }

    @Override
    public void signUpFailedWithError(VolleyError error, String message) {
        // Removes the fragment here, while hiding the overlay is left to signUpTaskFinished.
        removeFragment(TASK_FRAGMENT_SIGN_UP);
        // A server message takes precedence; without one the generic message is shown.
        if (!TextUtils.isEmpty(message)) {
            GlobalConfig.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            GlobalConfig.showToast(getApplicationContext(), "Failed to get a response from the server.", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void signUpTaskFinished() {
        // Hides progress and removes the sign-up fragment; removal is a no-op if
        // signUpFailedWithError already removed it.
        showProgress(false);
        removeFragment(TASK_FRAGMENT_SIGN_UP);
    }
}
