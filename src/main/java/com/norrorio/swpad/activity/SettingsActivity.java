/*
 * Shows the settings as one list whose rows are rebuilt from GlobalConfig on create, on resume and
 * after a purchase, and whose taps are dispatched by row type. Text settings are edited in an
 * input dialog and the date format in a single-choice dialog; each writes straight to GlobalConfig
 * and then refreshes the list. Linking Dropbox spans two lifecycle steps: a tap starts the sign-in
 * and sets a flag, and the next onResume collects the token. Upgrade and restore add a task
 * fragment; onActivityResult passes the store's result on to it, and its callbacks remove it.
 */
package com.norrorio.swpad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.android.Auth;
import com.norrorio.swpad.R;
import com.norrorio.swpad.fragments.UnlimitedSongTaskFragment;
import com.norrorio.swpad.models.GlobalConfig;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * App settings: the author, co-author and publisher new songs start with, the date format of
 * Home's list, the Dropbox link, the sync account, and in lite mode the upgrade to Pro and its
 * restore. The purchase runs in an UnlimitedSongTaskFragment kept under TAG_PURCHASE_TASK, which
 * reports back through PurchaseResponseListener.
 */
public class SettingsActivity extends AppCompatActivity implements UnlimitedSongTaskFragment.PurchaseResponseListener {

    private static final String TAG_PURCHASE_TASK = "tag_purchase_task";
    /**
     * Bundle key under which the pending Dropbox sign-in flag survives the activity being
     * recreated while the sign-in screen is up.
     */
    private static final String STATE_DROPBOX_SIGN_IN = "state_dropbox_sign_in";
    /**
     * Patterns offered in the date dialog; the stored format is matched against this list by exact
     * string to pick the preselected row.
     */
    private static final String[] DATE_FORMATS = {"dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "dd MMM yyyy"};

    /**
     * Read by UnlimitedSongTaskFragment, which shows it while the store is busy.
     */
    public static View mProgressView;

    /**
     * Rows in display order: position i in the list view is index i here, and both onItemClick and
     * the adapter depend on that.
     */
    private ArrayList<SettingsItem> mSettingsItemArray;
    private SettingsListAdapter mAdapter;
    /**
     * Set while Dropbox's sign-in is open, so that only its answer links the account.
     */
    private boolean mDropboxSignInStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Settings");

        generateListArray();
        mAdapter = new SettingsListAdapter();
        ListView listView = (ListView) findViewById(R.id.sync_settings_list_view);
        listView.setAdapter(mAdapter);
        mProgressView = findViewById(R.id.progress_view);
        // Swallow touches so the list can't be used while the store is busy
        mProgressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Only restored state can set the flag here; a fresh start leaves it false.
        if (savedInstanceState != null) {
            mDropboxSignInStarted = savedInstanceState.getBoolean(STATE_DROPBOX_SIGN_IN, false);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Actions are chosen by itemType rather than by position, so adding or reordering
                // rows in generateListArray needs no change here.
                switch (mSettingsItemArray.get(i).itemType) {
                    case AUTHOR:
                    case CO_AUTHOR:
                    case PUBLISHER:
                        showNotesDefaultDialog(mSettingsItemArray.get(i));
                        break;
                    case DATE_FORMAT:
                        showDateFormatDialog();
                        break;
                    case DROPBOX:
                        // A tap toggles the link: a linked account is unlinked at once with no
                        // confirmation, otherwise the Dropbox sign-in opens and onResume finishes
                        // the link.
                        if (GlobalConfig.isDropboxConnected()) {
                            GlobalConfig.clearDropboxSession();
                            mAdapter.notifyDataSetChanged();
                            GlobalConfig.showToast(getApplicationContext(), "Dropbox account unlinked", Toast.LENGTH_SHORT);
                        } else {
                            // Set before leaving for the sign-in, so that the onResume after the
                            // return knows to ask for the token.
                            mDropboxSignInStarted = true;
                            Auth.startOAuth2Authentication(SettingsActivity.this, GlobalConfig.DROPBOX_APP_KEY);
                        }
                        break;
                    case SYNC_ACCOUNT:
                        startActivity(new Intent(SettingsActivity.this, SyncSettingsActivity.class));
                        break;
                    case UPGRADE:
                        startPurchaseTask(UnlimitedSongTaskFragment.purchaseInstance());
                        break;
                    case RESTORE:
                        startPurchaseTask(UnlimitedSongTaskFragment.restoreInstance());
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dropbox's sign-in hands its token back to the SDK, which holds it until asked here
        if (mDropboxSignInStarted) {
            // Cleared before reading, so a later resume without a new sign-in does not read the
            // token again.
            mDropboxSignInStarted = false;
            String accessToken = Auth.getOAuth2Token();
            // isEmpty covers both null and "", so any sign-in that yields no token leaves the
            // account unlinked.
            if (!TextUtils.isEmpty(accessToken)) {
                GlobalConfig.setDropboxAccessToken(accessToken);
                GlobalConfig.showToast(getApplicationContext(), "Dropbox account linked", Toast.LENGTH_SHORT);
            }
        }
        // Lite mode and the sync account may have changed on another screen
        generateListArray();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the flag means a sign-in started before the activity was destroyed is still
        // collected after the activity is rebuilt.
        outState.putBoolean(STATE_DROPBOX_SIGN_IN, mDropboxSignInStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropped so that the static field no longer holds this finished activity's view.
        mProgressView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store's purchase screen answers this activity, and the billing helper in the task
        // fragment has to see that answer.
        if (requestCode == UnlimitedSongTaskFragment.SKU_PREMIUM_PURCHASE_CODE) {
            // If the task fragment is gone, the store's answer is dropped without reaching the
            // superclass.
            UnlimitedSongTaskFragment fragment = (UnlimitedSongTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_PURCHASE_TASK);
            if (fragment != null) {
                fragment.handleOnActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Replaces a finished task fragment, so each tap starts the store over.
     */
    private void startPurchaseTask(UnlimitedSongTaskFragment taskFragment) {
        // Removing the old fragment first keeps the tag pointing at a single task, the one that
        // onActivityResult forwards to.
        removePurchaseTask();
        getSupportFragmentManager().beginTransaction().add(taskFragment, TAG_PURCHASE_TASK).commit();
    }

    private void removePurchaseTask() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_PURCHASE_TASK);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void onPurchaseComplete(UnlimitedSongTaskFragment fragment) {
        // Rebuilding the rows lets them reflect a lite mode changed by the purchase.
        removePurchaseTask();
        generateListArray();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPurchaseFailed(UnlimitedSongTaskFragment fragment) {
        // Only the task is removed; the rows stay as they were.
        removePurchaseTask();
    }

    private void showNotesDefaultDialog(final SettingsItem item) {
        new MaterialDialog.Builder(this)
                .title(item.initialString)
                .positiveText("OK")
                .negativeText("Cancel")
                .input("", item.getValue(), true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Trimmed before saving, so "  Anon  " is stored as "Anon" and input of
                        // only spaces becomes an empty value.
                        String text = input.toString().trim();
                        switch (item.itemType) {
                            case AUTHOR:
                                GlobalConfig.setAuthor(text);
                                break;
                            case CO_AUTHOR:
                                GlobalConfig.setCoAuthor(text);
                                break;
                            case PUBLISHER:
                                GlobalConfig.setPublisher(text);
                                break;
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    private void showDateFormatDialog() {
        new MaterialDialog.Builder(this)
                .title("Date Format")
                .items(DATE_FORMATS)
                .itemsCallbackSingleChoice(Arrays.asList(DATE_FORMATS).indexOf(GlobalConfig.getDateFormat()), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The tapped item's text is saved as it is, so the stored value is always
                        // one of DATE_FORMATS.
                        GlobalConfig.setDateFormat(text.toString());
                        mAdapter.notifyDataSetChanged();
                        // Returning true accepts the tapped choice.
                        return true;
                    }
                })
                .show();
    }

    /**
     * Rebuilds the rows; the order here is the display order. Upgrade and restore are offered in
     * lite mode only, as Home offers its upgrade only then.
     */
    private void generateListArray() {
        // The same list object is kept and refilled, so the adapter, which reads the field on each
        // call, sees the new rows after notifyDataSetChanged.
        if (mSettingsItemArray == null) {
            mSettingsItemArray = new ArrayList<>();
        }
        mSettingsItemArray.clear();
        mSettingsItemArray.add(new SettingsItem(SettingsItem.SettingsItemType.AUTHOR, "Author"));
        mSettingsItemArray.add(new SettingsItem(SettingsItem.SettingsItemType.CO_AUTHOR, "Co-Author"));
        mSettingsItemArray.add(new SettingsItem(SettingsItem.SettingsItemType.PUBLISHER, "Publisher"));
        mSettingsItemArray.add(new SettingsItem(SettingsItem.SettingsItemType.DATE_FORMAT, "Date Format"));
        mSettingsItemArray.add(new SettingsItem(SettingsItem.SettingsItemType.DROPBOX, "Link Dropbox Account"));
        mSettingsItemArray.add(new SettingsItem(SettingsItem.SettingsItemType.SYNC_ACCOUNT, "My SP Sync Account"));
        // The list has eight rows in lite mode and six otherwise.
        if (GlobalConfig.isAppInLiteMode()) {
            mSettingsItemArray.add(new SettingsItem(SettingsItem.SettingsItemType.UPGRADE, "Upgrade to Pro"));
            mSettingsItemArray.add(new SettingsItem(SettingsItem.SettingsItemType.RESTORE, "Restore Purchase"));
        }
    }

    private class SettingsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSettingsItemArray != null ? mSettingsItemArray.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return mSettingsItemArray.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, since rows carry no identity of their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused when the list supplies one, so inflation happens only on
            // first use.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.preference_normal_row, viewGroup, false);
            }
            SettingsItem item = mSettingsItemArray.get(i);
            // Null for the Dropbox, sync account, upgrade and restore rows.
            String value = item.getValue();
            // A row with a value shows it after its title, the Dropbox row shows what a tap does
            TextView txtTitleView = (TextView) view.findViewById(R.id.text1);
            if (item.itemType == SettingsItem.SettingsItemType.DROPBOX) {
                txtTitleView.setText(GlobalConfig.isDropboxConnected() ? "Unlink Dropbox Account" : item.initialString);
            } else {
                // For example, an author set to Anon shows "Author - Anon", while an unset or
                // empty author shows just "Author".
                txtTitleView.setText(TextUtils.isEmpty(value) ? item.initialString : item.initialString + " - " + value);
            }
            return view;
        }
    }

    /**
     * Row model: itemType drives the click action and the text shown.
     */
    private static class SettingsItem {
        /**
         * One type per row kind; a new type needs a case in onItemClick and, if it edits a value,
         * cases in getValue and showNotesDefaultDialog.
         */
        protected enum SettingsItemType {
            AUTHOR,
            CO_AUTHOR,
            PUBLISHER,
            DATE_FORMAT,
            DROPBOX,
            SYNC_ACCOUNT,
            UPGRADE,
            RESTORE
        }

        /**
         * Row title, also used as the dialog title and as the text shown when the row has no
         * value.
         */
        private String initialString;
        private SettingsItemType itemType;

        protected SettingsItem(SettingsItemType itemType, String initialText) {
            this.itemType = itemType;
            this.initialString = initialText;
        }

        /**
         * @return the setting the row edits, or null for a row that edits none
         */
        protected String getValue() {
            // GlobalConfig is read on every call rather than cached, so a row always shows the
            // setting's current value.
            switch (itemType) {
                case AUTHOR:
                    return GlobalConfig.getAuthor();
                case CO_AUTHOR:
                    return GlobalConfig.getCoAuthor();
                case PUBLISHER:
                    return GlobalConfig.getPublisher();
                case DATE_FORMAT:
                    return GlobalConfig.getDateFormat();
                default:
                    return null;
            }
        }
    }
}
