package com.norrorio.swpad.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.SongBlock;
import com.norrorio.swpad.dao.SongBlockDao;
import com.norrorio.swpad.fragments.ChordsPickerFragment;
import com.norrorio.swpad.models.GlobalConfig;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Edits the text of a single SongBlock. Content is stored URL-encoded as UTF-8.
 */
public class TextActivity extends AppCompatActivity
            implements ChordsPickerFragment.OnChordsPickerListener {

    private static final String TAG_CHORDS = "chords";
    private static final String STATE_BLOCK_INDEX = "stateBlockIndex";
    private SongBlock mBlock;
    private EditText mEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_editor);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        long blockIndex;

        // Saved state takes priority over the intent extra, so the same block reloads after
        // recreation. -1 is used when no id is present.
        if (savedInstanceState != null) {
            blockIndex = savedInstanceState.getLong(STATE_BLOCK_INDEX, -1);
        } else {
            blockIndex = getIntent().getLongExtra("blockIndex", -1);
        }

        // uniqueOrThrow throws when no block matches the id, so mBlock is non-null from here on.
        mBlock = SWPApplication.getDaoSession().getSongBlockDao()
                .queryBuilder().where(SongBlockDao.Properties.Id.eq(blockIndex)).uniqueOrThrow();

        // Use the block's title as the screen title.
        setTitle(mBlock.getTitle());

        // Show the decoded block content in the editor.
        mEditText = (EditText)findViewById(R.id.text);
        if (mBlock != null) {
            String decoded = mBlock.getContent();
            try {
                Log.v("SONG ", URLDecoder.decode(mBlock.getContent(), "UTF-8"));
                // Stored content is URL-decoded and then Java-unescaped. If a step fails, the editor
                // keeps the text from the step before, so leaving does not save it away.
                decoded = URLDecoder.decode(decoded, "UTF-8");
                decoded = StringEscapeUtils.unescapeJava(decoded);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mEditText.setText(decoded);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_text_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Save before finishing. super.onOptionsItemSelected still runs afterwards.
                commitUpdate();
                setResult(GlobalConfig.IS_EDITED);
                finish();
                break;
            case R.id.menu_chords:
                // Hide the software keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                // Let's show the chords fragment
                ChordsPickerFragment chordsPicker = new ChordsPickerFragment();
                chordsPicker.show(getFragmentManager(), TAG_CHORDS);
                break;
            case R.id.menu_text_done:
                commitUpdate();
                setResult(GlobalConfig.IS_EDITED);
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Force the keyboard open only when the chord picker is not showing, for example after
        // recreation with the picker open.
        if (getFragmentManager().findFragmentByTag(TAG_CHORDS) == null) {
            // Show the software keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide the software keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        // Set the result code when activity goes in to background
        setResult(GlobalConfig.IS_EDITED);
    }

    @Override
    public void onBackPressed() {
        // commitUpdate runs after super.onBackPressed(). finish only schedules teardown, so
        // mEditText and mBlock are still usable here. The result goes out with finish, so it is
        // set first.
        setResult(GlobalConfig.IS_EDITED);
        super.onBackPressed();
        commitUpdate();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This id is what onCreate looks up after recreation.
        outState.putLong(STATE_BLOCK_INDEX, mBlock.getId());
        super.onSaveInstanceState(outState);
    }

    private void commitUpdate() {
        // Set the edited text.
        String text = mEditText.getText().toString().trim();
        String encoded = text;
        try {
            encoded = URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The song's modified date is bumped only when the encoded content actually differs. The
        // block itself is saved either way.
        if(!encoded.equals(mBlock.getContent())) {
            GlobalConfig.updateModifiedDateForSong(mBlock.getUserSong());
        }
        mBlock.setContent(encoded);
        mBlock.update();
    }

    @Override
    public void chordPickerFinishedWithChord(String chord) {
        // Copy the chord name to the clipboard
        ClipboardManager clipMan = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("chord text", chord);
        clipMan.setPrimaryClip(clip);

        // Let user know that chord name is copied to the clip board.
        Toast.makeText(this, "\"" + chord + "\" copied to clipboard", Toast.LENGTH_SHORT).show();

        // When user chooses a chord remove the fragment
        FragmentManager fragmentManager = getFragmentManager();
        // The picker is removed by tag once the chord has been copied.
        Fragment chordsFragment = fragmentManager.findFragmentByTag(TAG_CHORDS);
        if (chordsFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(chordsFragment).commit();
        }
    }

    @Override
    public void chordPickerCancelled() {
        // If user cancels the dialog remove the fragment.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment chordsFragment = fragmentManager.findFragmentByTag(TAG_CHORDS);
        if (chordsFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(chordsFragment).commit();
        }
    }
}
