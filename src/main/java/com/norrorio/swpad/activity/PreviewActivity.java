/*
 * Shows an HTML preview of one song in a WebView while a headless PreviewTaskFragment builds the
 * HTML. On first creation the activity adds that fragment under a fixed tag. The fragment reports
 * back through previewTaskStarted and previewTaskFinished, which toggle the progress view, load
 * the page and remove the fragment. On recreation, a fragment still present under the tag means
 * the task is still running, so progress is shown again, and the title and WebView content come
 * back from the saved bundle.
 */
package com.norrorio.swpad.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.norrorio.swpad.R;
import com.norrorio.swpad.fragments.PreviewTaskFragment;

public class PreviewActivity extends AppCompatActivity implements PreviewTaskFragment.OnPreviewTaskResponseListener {

    private long songIndex;
    private View progressView;
    private WebView webView;
    private static final String TAG_FRAGMENT_PREVIEW_GENERATOR = "tag_preview";
    private static final String STATE_SONG_TITLE = "stateSongTitle";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.preview_toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        songIndex = getIntent().getLongExtra("songIndex", 0);
        String title = getIntent().getStringExtra("title");
        webView = (WebView) findViewById(R.id.preview_web_view);
        progressView = findViewById(R.id.progress_view);

        if (savedInstanceState != null) {
            if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_PREVIEW_GENERATOR) != null) {
                showProgress(true);
            }
            // The title saved in onSaveInstanceState takes precedence over the intent extra.
            title = savedInstanceState.getString(STATE_SONG_TITLE);
            webView.restoreState(savedInstanceState);
        } else {
            Fragment fragment = PreviewTaskFragment.newInstance(songIndex);
            getSupportFragmentManager().beginTransaction().add(fragment, TAG_FRAGMENT_PREVIEW_GENERATOR).commit();
        }

        setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    public void showProgress(final boolean shouldShow) {
        progressView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SONG_TITLE, getTitle().toString());
        webView.saveState(outState);
    }

    @Override
    public void previewTaskStarted() {
        showProgress(true);
    }

    @Override
    public void previewTaskFinished(String htmlString) {
        // Every literal "<br>" is removed from the markup before it is loaded.
        webView.loadDataWithBaseURL(null, htmlString.replaceAll("<br>", ""), "text/html", "UTF-8", null);
        showProgress(false);
        FragmentManager fm = getSupportFragmentManager();
        Fragment headlessFragment = fm.findFragmentByTag(TAG_FRAGMENT_PREVIEW_GENERATOR);
        if (headlessFragment != null) {
            // commitAllowingStateLoss lets the removal go through even when the result arrives
            // after the activity's state was saved, where a plain commit would throw.
            fm.beginTransaction().remove(headlessFragment).commitAllowingStateLoss();
        }

    }
}
