/*
 * Shows one song as a list of titled text blocks and lets the user add, rename, duplicate, delete
 * and reorder them, record and play audio takes, and share or sync the song. The block list is the
 * song entity's own list, shared through mBlockArray with the adapter and the draggable list view,
 * so edits change it in place after writing to the DAO and then notify the adapter. Every
 * GSAlertDialog answer comes back through gsAlertDialogResponsePositive, routed by the tag the
 * dialog was shown with, and blockToEdit carries the target block from a row button to that
 * answer. Recording and playback run in a headless PlayRecordWorkerFragment that is added once and
 * found again by tag; it drives the chronometer, seek bar and buttons through callbacks. Sharing
 * either writes a text file or starts preview and Dropbox fragments whose callbacks finish the
 * work.
 */
package com.norrorio.swpad.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.print.PrintManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.RecordingsDao;
import com.norrorio.swpad.dao.SongBlock;
import com.norrorio.swpad.dao.SongBlockDao;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.fragments.DropboxTaskFragment;
import com.norrorio.swpad.fragments.IndeterminateProgressDialogFragment;
import com.norrorio.swpad.fragments.PlayRecordWorkerFragment;
import com.norrorio.swpad.fragments.PreviewTaskFragment;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.service.SPSyncService;
import com.norrorio.swpad.support.DynamicListView;
import com.norrorio.swpad.support.GSAlertDialog;
import com.norrorio.swpad.support.GSAlertDialog.GSAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class NewSong extends AppCompatActivity implements ActionMode.Callback,
        DropboxTaskFragment.OnDropboxtakeResponseInteractionListener,
        PlayRecordWorkerFragment.OnPlayRecordInteractionListener, PreviewTaskFragment.OnPreviewTaskResponseListener, DynamicListView.OnDynamicListViewItemSwapListener, GSAlertDialog.GSAlertDialogResponseListener {

    //Constants
    public static final int TEXT_EDITOR_REQUEST = 1;
    /**
     * Dialog tags; gsAlertDialogResponsePositive tells the dialogs apart only by these values, so
     * each must stay distinct.
     */
    private static final String ALERT_NEW_BLOCK_LIST = "list_alert";
    private static final String ALERT_NEW_BLOCK_INPUT = "input_alert";
    private static final String ALERT_DELETE_BLOCK = "delete_alert";
    private static final String ALERT_RENAME_BLOCK = "rename_block";
    private static final String ALERT_SHARE_LIST = "share_alert";
    /**
     * Fragment tags used to find the worker, progress and preview fragments again, including after
     * the activity is recreated.
     */
    private static final String TAG_DROPBOX_FRAGMENT = "tag_dropbox";
    private static final String TAG_PLAYER_RECORDER_FRAGMENT = "tag_player_recorder";
    private static final String TAG_PROGRESS_FRAGMENT = "tagProgress";
    private static final String TAG_HTML_GENERATOR_FRAGMENT = "tagHTMLGen";
    private static final String ALERT_SYNC = "sync_alert";
    /**
     * Keys for the saved-state bundle written in onSaveInstanceState and read in onCreate and
     * onRestoreInstanceState.
     */
    private static final String SAVED_STATE_SONG_ID = "state_song_id";
    private static final String SAVED_STATE_TITLE = "state_title";
    private static final String SAVED_STATE_ON_GOING_RECORD = "state_on_going_record";
    private static final String SAVED_STATE_CHRONOMETER_BASE = "state_base_time";
    private static final String SAVED_STATE_SEEKBAR_MAX = "state_seek_max";
    private static final String SAVED_STATE_SEEKBAR_CURRENT = "state_seek_current";
    private static final String SAVED_STATE_RECORD_VIEW_VISIBILITY = "state_record_visible";
    private static final String SAVED_STATE_EDITING_BLOCK_ID = "state_block_id";
    /**
     * Request code sent by makeRequest; onRequestPermissionsResult acts only on this code.
     */
    public static final int RECORD_REQUEST_CODE = 101;
    public static final String TAG = "permission";
    /**
     * Request code for the recordings list; onActivityResult reads a chosen track id only under
     * this code.
     */
    public static final int RECORDING_TRACK_REQUEST = 2;
    /**
     * Position of RECORD_AUDIO in the array makeRequest sends, so grantResults at this index is
     * the microphone answer; the two must change together.
     */
    public static final int RECORD_AUDIO_GRANT_INDEX = 0;
    //data
    private SongAdapter mListAdapter;
    /**
     * Database id of the song shown; 0 is treated as no song, and several buttons then refuse to
     * act and show a toast.
     */
    private long songIndex;
    /**
     * The same list object that song.getSongBlocks returns, also handed to the list view for
     * dragging, so adding or removing here changes what the entity, adapter and list view see.
     */
    private List<SongBlock> mBlockArray;
    /**
     * Block picked by a row's delete or rename button, held until the confirm dialog answers; it
     * is cleared afterwards or on cancel and saved by id across recreation.
     */
    private SongBlock blockToEdit;
    /**
     * Handed to the next instance through onRetainCustomNonConfigurationInstance, so a
     * configuration change does not reload it.
     */
    private UserSong song;
    /**
     * Non-null while edit mode runs; the adapter then shows each row's edit buttons and item
     * clicks do not open the editor.
     */
    private ActionMode mActionMode;
    /**
     * Looked up by tag in onCreate and onResume and set to null in onPause, so it is usable
     * between resume and pause.
     */
    private PlayRecordWorkerFragment playRecordWorkerFragment;
    //UI elements
    private DynamicListView songBlockListView;
    private View audioBarView;
    private Chronometer mChronometer;
    private SeekBar playSeekbar;
    private ImageButton btnPlay;
    private ImageButton btnRecord;
    private TextView recordTakeText;
    private TextView txtEmptySongInfoView;
    /**
     * Set when a block is added or rows are swapped; onPause then updates the song's modified date
     * and resets the flag.
     */
    private boolean isSongModified;
    /**
     * Tells previewTaskFinished whether the generated page is for printing or for email, since
     * both requests use the same fragment tag and callback.
     */
    private boolean isPrintRequested;
    /**
     * Kept in a field so the WebView stays referenced until its page loads and printing starts;
     * onPageFinished clears it.
     */
    private WebView printWebView;

    private String[] finalPermissionArray;

    /**
     * Builds the screen. On a first launch the song id and title come from the intent and the
     * headless player/recorder fragment is added; on recreation they come from the bundle and the
     * existing fragment is reused, so it is never added twice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        //using Toolbar
        setContentView(R.layout.new_song);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState != null) {
            songIndex = savedInstanceState.getLong(SAVED_STATE_SONG_ID);
            // The song object passed on by onRetainCustomNonConfigurationInstance; it can be null,
            // for example after the process was restarted, and then the query below loads it.
            song = (UserSong) getLastCustomNonConfigurationInstance();
            setTitle(savedInstanceState.getString(SAVED_STATE_TITLE));
        } else {
            // A missing extra gives 0, the no-song value checked by the buttons.
            songIndex = getIntent().getLongExtra("songIndex", 0);
            if (getIntent().hasExtra("Title")) {
                setTitle(getIntent().getStringExtra("Title"));
            }
            //Start this fragment invisible only one timein activity life cycle
            PlayRecordWorkerFragment fragment = PlayRecordWorkerFragment.newInstance(songIndex);
            getSupportFragmentManager().beginTransaction()
                    .add(fragment, TAG_PLAYER_RECORDER_FRAGMENT)
                    .commit();
        }
        if (song == null) {
            // Runs only when no retained song was handed over; uniqueOrThrow fails rather than
            // return null when no row has this id.
            song = SWPApplication.getDaoSession().getUserSongDao().queryBuilder().where(UserSongDao.Properties.Id.eq(songIndex)).uniqueOrThrow();
        }

        songBlockListView = (DynamicListView) findViewById(R.id.new_song_list);
        mListAdapter = new SongAdapter();
        songBlockListView.setAdapter(mListAdapter);
        // When the user clicks and item navigate next screen.
        songBlockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                         // The id passed here comes from
                                                         // SongAdapter.getItemId, which is the block's
                                                         // database id, so TextActivity gets the block to
                                                         // edit. While edit mode runs, taps are ignored so
                                                         // dragging does not open the editor.
                                                         if (mActionMode == null) {
                                                             Intent intent = new Intent(NewSong.this, TextActivity.class);
                                                             intent.putExtra("songIndex", songIndex);
                                                             intent.putExtra("blockIndex", id);
                                                             startActivityForResult(intent, TEXT_EDITOR_REQUEST);
                                                         }
                                                     }
                                                 }
        );
        txtEmptySongInfoView = (TextView) findViewById(R.id.txt_blocks_empty);
        audioBarView = findViewById(R.id.audio_layout);
        playSeekbar = (SeekBar) findViewById(R.id.recorded_play_seekbar);
        mChronometer = (Chronometer) findViewById(R.id.record_time);
        Button btnIdeas = (Button) findViewById(R.id.ideas);
        Button btnMyIdeas = (Button) findViewById(R.id.my_ideas);
        Button btnAudio = (Button) findViewById(R.id.audio);
        Button btnExport = (Button) findViewById(R.id.export);
        Button btnNotes = (Button) findViewById(R.id.btn_notes);
        btnIdeas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same no-song guard as the other buttons: with id 0 only a toast is shown.
                if (songIndex == 0) {
                    GlobalConfig.showToast(NewSong.this, "Please select/ create any song.", Toast.LENGTH_SHORT);
                } else {
                    Intent thoughtIntent = new Intent(NewSong.this, GetIdeas.class);
                    thoughtIntent.putExtra("songIndex", songIndex);
                    startActivity(thoughtIntent);
                }
            }
        });
        btnMyIdeas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songIndex == 0) {
                    GlobalConfig.showToast(NewSong.this, "Please select/ create any song.", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(song.getWordsData()) && TextUtils.isEmpty(song.getPhrasesData()) && TextUtils.isEmpty(song.getRhymesData())) {
                    GlobalConfig.showToast(NewSong.this, "you currently have no saved ideas.", Toast.LENGTH_SHORT);
                } else {
                    Intent thoughtIntent = new Intent(NewSong.this, MyIdeas.class);
                    thoughtIntent.putExtra("songIndex", songIndex);
                    thoughtIntent.putExtra("Title", song.getSongName());
                    startActivity(thoughtIntent);
                }
            }
        });
        btnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Toggle the audio bar
                if (audioBarView.getVisibility() == View.GONE) {
                    audioBarView.setVisibility(View.VISIBLE);
                } else {
                    audioBarView.setVisibility(View.GONE);
                }
            }
        });
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songIndex == 0) {
                    GlobalConfig.showToast(NewSong.this, "Please select/ create any song.", Toast.LENGTH_SHORT);
                } else {
                    shareSong();
                }
            }
        });
        btnNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notesIntent = new Intent(NewSong.this, SongNotesActivity.class);
                notesIntent.putExtra("songIndex", songIndex);
                notesIntent.putExtra("title", song.getSongName());
                startActivity(notesIntent);
            }
        });
        btnRecord = (ImageButton) findViewById(R.id.record);
        btnPlay = (ImageButton) findViewById(R.id.play);
        recordTakeText = (TextView) findViewById(R.id.record_take_text);
        recordTakeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recording count comes from the worker fragment; a track chosen on the list
                // screen comes back through onActivityResult under RECORDING_TRACK_REQUEST.
                if (playRecordWorkerFragment.getRecordingCount() > 0) {
                    Intent recordingsIntent = new Intent(NewSong.this, RecordTakeListActivity.class);
                    recordingsIntent.putExtra("songIndex", song.getId());
                    startActivityForResult(recordingsIntent, RECORDING_TRACK_REQUEST);
                } else {
                    Toast.makeText(NewSong.this, "No Recordings for this song.", Toast.LENGTH_LONG).show();
                }
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment reports the result back through onPlayerStartedPlaying,
                // onPlayerProgress, onPlayerStoppedPlaying or onPlayerSentMessage, which update
                // this screen.
                playRecordWorkerFragment.playRecording();
            }
        });
        playSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a drag by the user seeks; progress set from onPlayerProgress does not.
                if (fromUser && playRecordWorkerFragment.isPlaying()) {
                    // Progress is in the units of the maximum set by onPlayerStartedPlaying, so it
                    // can go to seekTo as it is.
                    playRecordWorkerFragment.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        btnRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Check if the microphone permission has been granted
                if (ContextCompat.checkSelfPermission(NewSong.this,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission to record denied");

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(NewSong.this,
                            Manifest.permission.RECORD_AUDIO)) {
                        // Show an explanation to the user; after they confirm, request the permission.

                        // 1. Instantiate an AlertDialog.Builder with its constructor
                        AlertDialog.Builder builder = new AlertDialog.Builder(NewSong.this);

                        // 2. Chain together various setter methods to set the dialog characteristics
                        builder.setMessage("Permission to access the microphone is required for this app to record audio.")
                                .setTitle("Permission required");

                        // Add the buttons
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                Log.i(TAG, "Clicked");
                                makeRequest();


                            }
                        });

                        // 3. Get the AlertDialog from create()
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {

                        // No explanation needed, we can request the permission.

                        makeRequest();
                    }
                } else {
                    Log.i(TAG, "####First if log");
                    // Toggles recording; the fragment answers through onRecordingStarted and
                    // onRecordingFinished, which switch the button image and the timer.
                    playRecordWorkerFragment.startStopRecording();
                }


            }
        });
        //Get this fragment
        playRecordWorkerFragment = (PlayRecordWorkerFragment) getSupportFragmentManager().findFragmentByTag(TAG_PLAYER_RECORDER_FRAGMENT);
        // When the activity is rebuilt during a recording, the button, the timer and the take
        // label are restored. The chronometer resumes from its saved base, so the elapsed time
        // keeps counting instead of starting again at zero.
        if (playRecordWorkerFragment != null && playRecordWorkerFragment.isRecording()) {
            btnRecord.setImageResource(R.drawable.btn_record_on);
            if (savedInstanceState != null) {
                // -1 marks that no base was saved, which happens when the state was saved while
                // not recording.
                long chronometerBaseTime = savedInstanceState.getLong(SAVED_STATE_CHRONOMETER_BASE, -1);
                if (chronometerBaseTime != -1) {
                    mChronometer.setBase(chronometerBaseTime);
                    mChronometer.start();
                }
                String onGoingRecording = savedInstanceState.getString(SAVED_STATE_ON_GOING_RECORD, null);
                if (!TextUtils.isEmpty(onGoingRecording)) {
                    recordTakeText.setText(onGoingRecording);
                }
            }
        }
        // During playback the chronometer base comes from the fragment, not from the bundle,
        // because onSaveInstanceState saves a base only while recording.
        if (playRecordWorkerFragment != null && playRecordWorkerFragment.isPlaying()) {
            btnPlay.setImageResource(R.drawable.btn_play_on);
            mChronometer.setBase(playRecordWorkerFragment.getPlayerBaseTime());
            mChronometer.start();
        }
    }

    /**
     * Asks for the microphone, storage and network-state permissions in one request under
     * RECORD_REQUEST_CODE; RECORD_AUDIO must stay first to match RECORD_AUDIO_GRANT_INDEX.
     */
    private void makeRequest() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_NETWORK_STATE},
                RECORD_REQUEST_CODE);
    }

    /**
     * Only the microphone result decides the outcome. An empty result array, which the platform
     * gives when the request is interrupted, counts as a refusal. When it is granted, recording is
     * toggled through the worker fragment if that fragment is attached.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case RECORD_REQUEST_CODE: {

                if (grantResults.length == 0
                        || grantResults[RECORD_AUDIO_GRANT_INDEX] != PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG, "Permission has been denied by user");

                } else {
                    if (playRecordWorkerFragment != null) {
                        playRecordWorkerFragment.startStopRecording();
                        Log.i(TAG, "Permission has been granted by user and recording is started");
                    }
                    Log.i(TAG, "Permission has been granted by user");
                    Toast.makeText(this, "Please click on the Record button to start recording", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Edit is greyed out and disabled only when the block list is loaded and empty. Before
     * populateListView first runs the list is null, so Edit stays enabled. invalidateOptionsMenu
     * after adds and deletes runs this method again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu mainMenu) {
        getMenuInflater().inflate(R.menu.menu_new_song, mainMenu);
        if (mBlockArray != null && mBlockArray.size() == 0) {
            MenuItem editMenuItem = mainMenu.findItem(R.id.new_song_menu_edit);
            editMenuItem.setIcon(R.drawable.ic_edit_grey);
            editMenuItem.setEnabled(false);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        switch (option.getItemId()) {
            case R.id.new_song_menu_add: {
                addNewSongBlock();
            }
            break;
            case R.id.menu_sp_sync: {
                // Shows the upload/download choice; the picked label is handled under ALERT_SYNC.
                new GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_LIST)
                        .listArrayID(R.array.sync_item).build().show(getFragmentManager(), ALERT_SYNC);
            }
            break;
            case R.id.new_song_menu_edit: {
                //Start Action mode for removing the blocks.
                mActionMode = startSupportActionMode(this);
                mActionMode.setTitle("Hold & drag to re-arrange");
                songBlockListView.setDraggable(true);
                mListAdapter.notifyDataSetChanged();
            }
            break;
            case R.id.new_song_menu_preview: {
                Intent previewIntent = new Intent(this, PreviewActivity.class);
                previewIntent.putExtra("songIndex", song.getId());
                previewIntent.putExtra("title", song.getSongName());
                startActivity(previewIntent);
            }
            break;
            case R.id.new_song_menu_help: {
                // Open the user guide in a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-guide.example/desktop-user-guide/"));
                startActivity(browserIntent);
            }
            break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Every item is also passed to the superclass, including those handled above.
        return super.onOptionsItemSelected(option);
    }

    /**
     * Saves the song id, title, audio bar visibility, the block waiting on a dialog and the seek
     * bar state. The chronometer base and take label are saved only while recording; playback
     * state is read again from the fragment in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Save activity state here.
        outState.putLong(SAVED_STATE_SONG_ID, songIndex);
        outState.putString(SAVED_STATE_TITLE, getTitle().toString());
        outState.putBoolean(SAVED_STATE_RECORD_VIEW_VISIBILITY, audioBarView.getVisibility() == View.VISIBLE);
        if (blockToEdit != null) {
            outState.putLong(SAVED_STATE_EDITING_BLOCK_ID, blockToEdit.getId());
        }
        outState.putInt(SAVED_STATE_SEEKBAR_MAX, playSeekbar.getMax());
        outState.putInt(SAVED_STATE_SEEKBAR_CURRENT, playSeekbar.getProgress());
        PlayRecordWorkerFragment fragment = (PlayRecordWorkerFragment) getSupportFragmentManager().findFragmentByTag(TAG_PLAYER_RECORDER_FRAGMENT);
        if (fragment != null && fragment.isRecording()) {
            outState.putLong(SAVED_STATE_CHRONOMETER_BASE, mChronometer.getBase());
            outState.putString(SAVED_STATE_ON_GOING_RECORD, recordTakeText.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the views exist. The block is fetched again by id, and unique()
        // gives null if that row is gone.
        long blockID = savedInstanceState.getLong(SAVED_STATE_EDITING_BLOCK_ID, -1);
        if (blockID != -1) {
            blockToEdit = SWPApplication.getDaoSession().getSongBlockDao().queryBuilder().where(SongBlockDao.Properties.Id.eq(blockID)).unique();
        }
        if (savedInstanceState.getBoolean(SAVED_STATE_RECORD_VIEW_VISIBILITY, false)) {
            audioBarView.setVisibility(View.VISIBLE);
        }
        // The maximum is set before the progress so the progress is not clamped: with the default
        // maximum of 100, restoring progress 5000 of 12000 first would store 100.
        playSeekbar.setMax(savedInstanceState.getInt(SAVED_STATE_SEEKBAR_MAX));
        playSeekbar.setProgress(savedInstanceState.getInt(SAVED_STATE_SEEKBAR_CURRENT));
    }

    /**
     * Hands the loaded song to the next instance across a configuration change; onCreate reads it
     * back with getLastCustomNonConfigurationInstance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return song;
    }

    // Iterate all the block entries in the list view set their sort index as according to the current order in the list view
    private void updateSongBlockSortIndices() {
        // Indices become 0 to n-1 in the list's current order. For example, after a drag that
        // leaves Chorus, Verse, Bridge they get 0, 1, 2. updateInTx writes all the blocks in one
        // transaction.
        int i = 0;
        for (SongBlock block : mBlockArray) {
            block.setSortIndex(i);
            i++;
        }
        SWPApplication.getDaoSession().getSongBlockDao().updateInTx(mBlockArray);
    }

    /**
     * Shows the empty-song hint when the list is null or empty and returns true in that case; the
     * delete handler uses the result to end edit mode after the last block goes.
     */
    private boolean checkBlockCount() {
        boolean noBlocks = false;
        if (mBlockArray != null && mBlockArray.size() > 0) {
            txtEmptySongInfoView.setVisibility(View.GONE);
        } else {
            txtEmptySongInfoView.setVisibility(View.VISIBLE);
            noBlocks = true;
        }
        return noBlocks;
    }

    /**
     * Offers the block types; the picked label comes back under ALERT_NEW_BLOCK_LIST, where Custom
     * leads on to showCustomOptionDialog.
     */
    private void addNewSongBlock() {
        if (songIndex == 0) {
            GlobalConfig.showToast(this, "Please select/ create any song.", Toast.LENGTH_SHORT);
        } else {
            //create mode.
            new GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_LIST, "Add", "")
                    .listArrayID(R.array.select_dialog_items).build().show(getFragmentManager(), ALERT_NEW_BLOCK_LIST);
        }
    }

    /**
     * Asks for a free-text block title with words capitalised; the text comes back under
     * ALERT_NEW_BLOCK_INPUT.
     */
    void showCustomOptionDialog() {
        new GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_INPUT_OK_CANCEL)
                .textInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .title(getString(R.string.custom_song_block_alert_title))
                .positiveButtonTitle("Ok").build().show(getFragmentManager(), ALERT_NEW_BLOCK_INPUT);

    }

    /**
     * Registers the sync receiver that onPause unregisters, redraws the block list and finds the
     * worker fragment again after onPause cleared it. The take label is set here only when no
     * recording is in progress; during a recording it keeps the text from onRecordingStarted or
     * the saved state. The swap listener is attached here and removed in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(syncBroadcastReceiver, new IntentFilter(GlobalConfig.BROADCAST_INTENT_SINGLE_DOWNLOAD));
        // false keeps the song's cached block list rather than clearing it for a new query.
        populateListView(false);
        playRecordWorkerFragment = (PlayRecordWorkerFragment) getSupportFragmentManager().findFragmentByTag(TAG_PLAYER_RECORDER_FRAGMENT);
        Recordings currentRecording = playRecordWorkerFragment.getCurrentRecording();
        if (!playRecordWorkerFragment.isRecording()) {
            if (currentRecording != null) {
                recordTakeText.setText(currentRecording.getTitle());
            } else {
                recordTakeText.setText("Recording");
            }
        }
        songBlockListView.setSwapListener(this);
    }

    /**
     * Switches on the event's key code. Back with no song (id 0) opens Home before finishing; any
     * other key returns false without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean businessLogicHandled = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (songIndex == 0) {
                    Intent intent = new Intent(this, Home.class);
                    startActivity(intent);
                }
                finish();
                businessLogicHandled = true;
                break;
            default:
                businessLogicHandled = false;
                break;
        }
        return businessLogicHandled;

    }

    /**
     * true clears the song's cached blocks so getSongBlocks reads them again. Either way the same
     * list goes to the list view for dragging and to mBlockArray for the adapter. checkBlockCount
     * runs even when song is null, and then shows the hint.
     */
    private void populateListView(boolean refreshSongBlocks) {
        if (song != null) {
            if (refreshSongBlocks) {
                song.resetSongBlocks();
            }
            mBlockArray = song.getSongBlocks();
            songBlockListView.setArrayList(mBlockArray);
            mListAdapter.notifyDataSetChanged();
        }
        checkBlockCount();
    }

    /**
     * The choice comes back under ALERT_SHARE_LIST and is matched by its exact label, so the share
     * array's strings and the case labels there must agree.
     */
    private void shareSong() {
        if (song != null) {
            new GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_LIST, "Share", "")
                    .listArrayID(R.array.share_dialog_items).build().show(getFragmentManager(), ALERT_SHARE_LIST);
        }
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(syncBroadcastReceiver);
        //Finish the actionMode if exist.
        if (mActionMode != null) {
            // Finishing runs onDestroyActionMode, which saves the sort order, so a reorder is
            // stored when the user leaves the screen mid-edit.
            mActionMode.finish();
        }
        if (isSongModified) {
            //Update the date modified (Editable) field.
            GlobalConfig.updateModifiedDateForSong(song);
        }
        isSongModified = false;
        songBlockListView.setSwapListener(null);

        // Must be found again by tag in onResume before it is used.
        playRecordWorkerFragment = null;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        switch (requestCode) {

            case RECORDING_TRACK_REQUEST: {
                if (resultCode == Activity.RESULT_OK && data.hasExtra(GlobalConfig.RECORDING_TRACK_ID)) {
                    // A missing extra gives id 0 for the lookup.
                    Recordings rec = SWPApplication.getDaoSession().getRecordingsDao().queryBuilder().where(RecordingsDao.Properties.Id.eq(data.getLongExtra(GlobalConfig.RECORDING_TRACK_ID, 0))).unique();
                    if (rec != null) {
                        PlayRecordWorkerFragment fragment = (PlayRecordWorkerFragment) getSupportFragmentManager().findFragmentByTag(TAG_PLAYER_RECORDER_FRAGMENT);
                        if (fragment != null) {
                            // Makes the chosen take current in the worker fragment; onResume and
                            // previewTaskFinished read it back through getCurrentRecording.
                            fragment.setCurrentRecording(rec);
                        }
                        recordTakeText.setText(rec.getTitle());
                    }
                }
            }
            break;
        }
    }

    /**
     * Draws mBlockArray as rows with a title and decoded content, plus delete, rename and
     * duplicate buttons while edit mode runs.
     */
    private class SongAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list draws as empty, which is the state before populateListView first runs.
            return mBlockArray != null ? mBlockArray.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            // Ids are database ids, so item clicks pass the block's id; out-of-range positions
            // give -1.
            return pos >= 0 && pos < (mBlockArray.size()) ? mBlockArray.get(pos).getId() : -1;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Rows are inflated once and reused; the view holder rides in the view's tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.songblocks, parent, false);
                SongBlockViewHolder viewHolder = new SongBlockViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            SongBlockViewHolder viewHolder = (SongBlockViewHolder) convertView.getTag();
            viewHolder.bindBlock(mBlockArray.get(pos));
            // The edit buttons follow mActionMode, and starting or ending edit mode calls
            // notifyDataSetChanged, which redraws every row with the right visibility.
            if (mActionMode != null) {
                viewHolder.btnDelete.setVisibility(View.VISIBLE);
                viewHolder.btnRename.setVisibility(View.VISIBLE);
                viewHolder.btnDuplicate.setVisibility(View.VISIBLE);
            } else {
                viewHolder.btnDelete.setVisibility(View.GONE);
                viewHolder.btnRename.setVisibility(View.GONE);
                viewHolder.btnDuplicate.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Returns true only on API levels below 21.
         */
        @Override
        public boolean hasStableIds() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        }

    }

    /**
     * Holds one row's views and the block last bound to it. As the click listener of the row's
     * buttons, it acts on whatever block was bound most recently, which changes as rows are
     * reused.
     */
    private class SongBlockViewHolder implements View.OnClickListener {
        //UI elements
        protected TextView txtBlockTitle;
        protected TextView txtBlockContent;
        protected ImageButton btnDelete;
        protected ImageButton btnRename;
        protected Button btnDuplicate;
        //Data Model.
        protected SongBlock block;

        public SongBlockViewHolder(View itemView) {
            txtBlockTitle = (TextView) itemView.findViewById(R.id.text1);
            txtBlockContent = (TextView) itemView.findViewById(R.id.text2);
            btnDelete = (ImageButton) itemView.findViewById(R.id.btn_block_delete);
            btnRename = (ImageButton) itemView.findViewById(R.id.btn_block_rename);
            btnDuplicate = (Button) itemView.findViewById(R.id.btn_block_duplicate);
            // The buttons are not focusable so they do not take focus from the row, and list item
            // clicks still reach the list.
            btnDelete.setFocusable(false);
            btnRename.setFocusable(false);
            btnDuplicate.setFocusable(false);
            btnDelete.setOnClickListener(this);
            btnRename.setOnClickListener(this);
            btnDuplicate.setOnClickListener(this);
        }

        protected void bindBlock(SongBlock aBlock) {
            block = aBlock;
            txtBlockTitle.setText(block.getTitle());
            String decodedContent = "";
            // Block content is stored URL-encoded and Java-escaped. It is decoded in that order,
            // so "a+b%5Cn" becomes "a b\n" and then "a b" followed by a newline. Null content or a
            // malformed percent escape leaves the row text empty; a backslash that starts no
            // escape leaves the URL-decoded text.
            try {
                Log.v("SONG11 ", URLDecoder.decode(block.getContent(), "UTF-8"));
                decodedContent = URLDecoder.decode(block.getContent(), "UTF-8");
                decodedContent = StringEscapeUtils.unescapeJava(decodedContent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Logs the raw, HTML-parsed, unescaped and decoded forms for debugging; it does not
            // affect what is shown.
            Log.v("CONTENT ", block.getContent() + "\n HTML " + Html.fromHtml(block.getContent()) + "\n escape " + StringEscapeUtils.unescapeJava(block.getContent())+ "\n decoded "+decodedContent);
            txtBlockContent.setText(decodedContent);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case android.R.id.text2: {
                    Intent intent = new Intent(NewSong.this, TextActivity.class);
                    intent.putExtra("songIndex", songIndex);
                    intent.putExtra("blockIndex", block.getId());
                    intent.putExtra("title", block.getTitle());
                    startActivityForResult(intent, TEXT_EDITOR_REQUEST);
                }
                break;
                case R.id.btn_block_delete:
                    blockToEdit = block;
                    new GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_MESSAGE_YES_NO, null, "Are you sure want to delete this block?")
                            .positiveButtonTitle("Delete").negativeButtonTitle("Cancel")
                            .build().show(getFragmentManager(), ALERT_DELETE_BLOCK);
                    break;
                case R.id.btn_block_rename:
                    blockToEdit = block;
                    // The input starts with the current title; the new one comes back under
                    // ALERT_RENAME_BLOCK.
                    new GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_INPUT_OK_CANCEL, "Rename Block", null)
                            .positiveButtonTitle("Rename").inputInitialText(block.getTitle())
                            .build().show(getFragmentManager(), ALERT_RENAME_BLOCK);
                    break;
                case R.id.btn_block_duplicate:
                    duplicateBlock(block);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the title, content and song id into a new row placed at the end. Its sort index is
     * the current block count, so three blocks with indices 0, 1, 2 give the copy 3. The row is
     * inserted, added to the shared list and redrawn.
     */
    private void duplicateBlock(SongBlock sourceBlock) {
        SongBlock duplicateBlock = new SongBlock();
        duplicateBlock.setTitle(sourceBlock.getTitle());
        duplicateBlock.setContent(sourceBlock.getContent());
        duplicateBlock.setSongId(sourceBlock.getSongId());
        duplicateBlock.setSortIndex(mBlockArray.size());
        SWPApplication.getDaoSession().getSongBlockDao().insert(duplicateBlock);
        if (mBlockArray != null) {
            mBlockArray.add(duplicateBlock);
            mListAdapter.notifyDataSetChanged();
        } else {
            populateListView(true);
        }
        GlobalConfig.showToast(this, "Duplicate block is created successfully", Toast.LENGTH_SHORT);
    }

    @Override
    public void gsAlertDialogResponsePositive(GSAlertDialog dialog, Object data) {
        Log.v("############# ", dialog.getTag());
        switch (dialog.getTag()) {
            case ALERT_NEW_BLOCK_LIST: {
                String choice = (String) data;
                // Any label other than Custom or Cancel becomes the new block's title, with empty
                // content.
                switch (choice) {
                    case "Custom":
                        showCustomOptionDialog();
                        break;
                    case "Cancel":
                        break;
                    default:
                        SongBlock aBlock = new SongBlock();
                        aBlock.setTitle(choice);
                        aBlock.setContent("");
                        aBlock.setSongId(song.getId());
                        int blocksCount = 0;
                        if (mBlockArray != null && mBlockArray.size() > 0) {
                            blocksCount = mBlockArray.size();
                        }
                        // The new block goes one past the last block's sort index rather than at
                        // the count. After deleting the middle of 0, 1, 2 the list holds 0 and 2,
                        // so the new block gets 3 and still sorts last.
                        int lastBlockSortIndex = 0;
                        if (blocksCount > 0) {
                            SongBlock lastBlock = mBlockArray.get(blocksCount - 1);
                            lastBlockSortIndex = lastBlock.getSortIndex() + 1;
                        }
                        aBlock.setSortIndex(lastBlockSortIndex);
                        SWPApplication.getDaoSession().getSongBlockDao().insert(aBlock);
                        isSongModified = true;
                        // A null list means the blocks were never loaded, so they are read again
                        // from the database, which now includes the inserted row.
                        if (mBlockArray != null) {
                            mBlockArray.add(aBlock);
                            mListAdapter.notifyDataSetChanged();
                            checkBlockCount();
                        } else {
                            populateListView(true);
                        }
                        // Reruns onCreateOptionsMenu so Edit becomes enabled once the first block
                        // exists.
                        invalidateOptionsMenu();
                        break;
                }

            }
            break;
            case ALERT_NEW_BLOCK_INPUT: {
                String choice = (String) data;
                // Works like the list case but with a typed title; empty text adds nothing and
                // shows no message.
                if (!TextUtils.isEmpty(choice)) {
                    SongBlock aBlock = new SongBlock();
                    aBlock.setTitle(choice);
                    aBlock.setContent("");
                    aBlock.setSongId(song.getId());
                    int blocksCount = 0;
                    if (mBlockArray != null && mBlockArray.size() > 0) {
                        blocksCount = mBlockArray.size();
                    }
                    int lastBlockSortIndex = 0;
                    if (blocksCount > 0) {
                        SongBlock lastBlock = mBlockArray.get(blocksCount - 1);
                        lastBlockSortIndex = lastBlock.getSortIndex() + 1;
                    }
                    aBlock.setSortIndex(lastBlockSortIndex);
                    SWPApplication.getDaoSession().getSongBlockDao().insert(aBlock);
                    isSongModified = true;
                    if (mBlockArray != null) {
                        mBlockArray.add(aBlock);
                        mListAdapter.notifyDataSetChanged();
                        checkBlockCount();
                    } else {
                        populateListView(true);
                    }
                    invalidateOptionsMenu();
                }
            }
            break;
            case ALERT_SHARE_LIST: {
                String choice = (String) data;
                // Labels must match the share array exactly; any other label does nothing.
                switch (choice) {
                    case "Print":
                        printSong();
                        break;
                    case "Save to Device Storage":
                        saveSongTxtToDeviceStorage();
                        break;
                    case "DropBox":
                        shareViaDropbox();
                        break;
                    case "Email":
                        shareViaEmail();
                        break;
                }
            }
            break;
            case ALERT_DELETE_BLOCK: {
                // Removes the row, then the same object from the shared list; blockToEdit came
                // from a row bound to this list. If that was the last block during edit mode,
                // finishing the mode redraws through onDestroyActionMode; otherwise the adapter
                // redraws here.
                SWPApplication.getDaoSession().getSongBlockDao().delete(blockToEdit);
                mBlockArray.remove(blockToEdit);
                blockToEdit = null;
                if (checkBlockCount() && mActionMode != null) {
                    mActionMode.finish();
                } else {
                    mListAdapter.notifyDataSetChanged();
                }
                invalidateOptionsMenu();
            }
            break;
            case ALERT_RENAME_BLOCK: {
                String title = (String) data;
                // A blank title only shows a warning and leaves blockToEdit set; a valid one
                // updates the row, clears the block and redraws.
                if (!TextUtils.isEmpty(title)) {
                    blockToEdit.setTitle(title);
                    SWPApplication.getDaoSession().getSongBlockDao().update(blockToEdit);
                    blockToEdit = null;
                    mListAdapter.notifyDataSetChanged();
                } else {
                    GlobalConfig.showToast(this, "Title cannot be left blank.", Toast.LENGTH_SHORT);
                }
            }
            break;
            case ALERT_SYNC: {
                // With the Wi-Fi-only setting on and Wi-Fi not connected, break leaves the switch
                // with no sync. Otherwise any label other than the upload one starts a download.
                boolean wifiSyncPreference = GlobalConfig.getWIFISyncStatus();
                if(wifiSyncPreference == true){
                    NetworkInfo wifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifi == null || !wifi.isConnected()) {
                        GlobalConfig.showToast(getApplicationContext(), "Wifi not available.", Toast.LENGTH_SHORT);
                        break;
                    }
                }
                String choice = (String) data;
                finalPermissionArray = GlobalConfig.storagePermissionArray;

                if (choice.equals("Upload song to Cloud")) {
                    startUploadService();
                }
                else {
                    startDownloadService();
                }
            }
            break;
        }
    }

    /**
     * Starts SPSyncService to upload this song, passing the sync account's email, password and
     * user id read from GlobalConfig.
     */
    private void startUploadService() {
        Intent uploadIntent = new Intent(this, SPSyncService.class);
        uploadIntent.putExtra(SPSyncService.PARAM_SYNC_TYPE, SPSyncService.SYNC_TYPE_UPLOAD_SINGLE);
        uploadIntent.putExtra(SPSyncService.PARAM_SONG_ID, song.getId());
        uploadIntent.putExtra(SPSyncService.PARAM_SYNC_EMAIL, GlobalConfig.getSPSyncUserEmail());
        uploadIntent.putExtra(SPSyncService.PARAM_SYNC_PWD, GlobalConfig.getSPSyncUserPassword());
        uploadIntent.putExtra(SPSyncService.PARAM_SYNC_USER_ID, GlobalConfig.getSPSyncUserId());
        startService(uploadIntent);
    }

    private void startDownloadService() {
        // Download runs only when the song has a sync id from an earlier upload. The
        // single-download broadcast it produces is handled by syncBroadcastReceiver, which reloads
        // the song.
        if (!TextUtils.isEmpty(song.getSpSyncId())) {
            Intent downloadIntent = new Intent(this, SPSyncService.class);
            downloadIntent.putExtra(SPSyncService.PARAM_SYNC_TYPE, SPSyncService.SYNC_TYPE_DOWNLOAD_SINGLE);
            downloadIntent.putExtra(SPSyncService.PARAM_SONG_ID, song.getId());
            downloadIntent.putExtra(SPSyncService.PARAM_SYNC_EMAIL, GlobalConfig.getSPSyncUserEmail());
            downloadIntent.putExtra(SPSyncService.PARAM_SYNC_PWD, GlobalConfig.getSPSyncUserPassword());
            downloadIntent.putExtra(SPSyncService.PARAM_SYNC_USER_ID, GlobalConfig.getSPSyncUserId());
            startService(downloadIntent);
        } else {
            GlobalConfig.showToast(getApplicationContext(), "Please first upload this song to cloud.", Toast.LENGTH_SHORT);
        }
    }


    /**
     * Clears the pending block so a later dialog answer cannot act on the block picked before the
     * cancel.
     */
    @Override
    public void gsAlertDialogResponseNegative(GSAlertDialog dialog) {
        //This is for resetting the alert intereaction data.
        blockToEdit = null;
    }

    /**
     * Builds plain text: the song name, then each block's title and decoded content separated by
     * blank lines, then the footer. For song Rain with one block Verse holding a+b, this gives
     * Rain, two empty lines, Verse, a b, one empty line, then the footer. A block whose content
     * fails to decode contributes an empty body.
     */
    private String generateSongTextContent() {
        String fileContent = song.getSongName() + "\n";
        for (SongBlock block : mBlockArray) {
            String content = "";
            // Decoded the way the list shows the block.
            try {
                content = URLDecoder.decode(block.getContent(), "UTF-8");
                content = StringEscapeUtils.unescapeJava(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileContent += "\n\n" + block.getTitle() + "\n" + content;
        }
        fileContent += "\n\n" + generateFooterText();
        return fileContent;
    }

    /**
     * Writes the song text to external storage in a folder per user id and song id, with the file
     * named after the song; for user 7 and song 12 that is .../7/12/<name>.txt. Returns null when
     * writing fails.
     */
    private File generateSongTextFile() {
        String fileContent = generateSongTextContent();
        File directory = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad" + "/" + song.getUserId() + "/" + song.getId());
        //Create directory at path specified
        if (!directory.isDirectory()) {
            // If this fails, opening the stream below throws an IOException, and the method then
            // returns null.
            directory.mkdirs();
        }
        File filePath = new File(directory, song.getSongName() + ".txt");
        //Delete previous file so contents don't concat with previous one
        if (filePath.exists()) {
            filePath.delete();
        }
        FileOutputStream fos = null;
        boolean hasError = false;
        try {
            fos = new FileOutputStream(filePath);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(fileContent.getBytes());
            fos.flush();
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            hasError = true;
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (hasError) {
            filePath = null;
        }
        return filePath;
    }

    private String generateFooterText() {
        String footer = "";
        if (song != null) {

            if (!TextUtils.isEmpty(song.getPublisher())) {
                footer += "Publisher: " + song.getPublisher();
            }
            if (!TextUtils.isEmpty(song.getKey())) {
                footer += (!TextUtils.isEmpty(footer) ? "\nKey: " : "Key: ") + song.getKey();
            }
            if (!TextUtils.isEmpty(song.getTempo())) {
                footer += (!TextUtils.isEmpty(footer) ? "\nTempo: " : "Tempo: ") + song.getTempo();
            }

            String copyrightDetails = "";
            // The start date contributes only its year, followed by a comma and space, even when
            // no author follows.
            if (song.getStarted() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(song.getStarted());
                copyrightDetails += cal.get(Calendar.YEAR) + ", ";
            }
            if (!TextUtils.isEmpty(song.getAuthor())) {
                copyrightDetails += song.getAuthor();
            }
            if (!TextUtils.isEmpty(song.getCoAuthor())) {
                // The separator appears only when an author precedes the co-author.
                copyrightDetails += (!TextUtils.isEmpty(song.getAuthor()) ? " | " : "") + song.getCoAuthor();
            }
            if (!TextUtils.isEmpty(copyrightDetails)) {
                footer += "\nCopyright \u00a9 " + copyrightDetails;
            }
        }
        return footer;
    }

    //Methods for sharing song via Email, Dropbox and Print
    private void shareViaEmail() {
        // The preview fragment builds the song's HTML in email mode; the page returns in
        // previewTaskFinished, which sends it because isPrintRequested is false.
        if (GlobalConfig.isExternalStorageReady()) {
            getSupportFragmentManager().beginTransaction()
                    .add(PreviewTaskFragment.newInstance(song.getId(), true), TAG_HTML_GENERATOR_FRAGMENT).commit();
        } else {
            GlobalConfig.showToast(this, "Cannot access device storage.", Toast.LENGTH_SHORT);
        }
    }

    private void printSong() {
        if (GlobalConfig.isExternalStorageReady()) {
            // The preview page is built by PreviewTaskFragment and printed in previewTaskFinished.
            isPrintRequested = true;
            getSupportFragmentManager().beginTransaction()
                    .add(PreviewTaskFragment.newInstance(song.getId()), TAG_HTML_GENERATOR_FRAGMENT).commit();
        } else {
            GlobalConfig.showToast(this, "Cannot access device storage.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Writes the text file and shows its absolute path, or shows a failure message when
     * generateSongTextFile returns null.
     */
    private void saveSongTxtToDeviceStorage() {
        if (GlobalConfig.isExternalStorageReady()) {
            File songTextFile = generateSongTextFile();
            if (songTextFile != null) {
                GlobalConfig.showToast(this, "Song saved to " + songTextFile.getAbsolutePath(), Toast.LENGTH_LONG);
            } else {
                GlobalConfig.showToast(this, "Unable to save the song.", Toast.LENGTH_SHORT);
            }
        } else {
            GlobalConfig.showToast(this, "Cannot access device storage.", Toast.LENGTH_SHORT);
        }
    }

    private void shareViaDropbox() {
        // Needs a Dropbox sign-in and ready storage. It writes the text file, then a
        // DropboxTaskFragment uploads that path and reports through onDropboxRequestStarted and
        // onDropboxRequestFinished.
        if (GlobalConfig.isDropboxConnected()) {
            //Convert to txt file.
            if (GlobalConfig.isExternalStorageReady()) {
                File songTextFile = generateSongTextFile();
                if (songTextFile != null && songTextFile.exists()) {
                    getSupportFragmentManager().beginTransaction()
                            .add(DropboxTaskFragment.newInstance(song.getId(), songTextFile.getAbsolutePath()), TAG_DROPBOX_FRAGMENT).commit();
                }
            } else {
                GlobalConfig.showToast(this, "Cannot access device storage.", Toast.LENGTH_SHORT);
            }
        } else {
            GlobalConfig.showToast(this, "Please sign-in to Dropbox in Settings.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Edit mode shows only a title and no menu items; onPrepareActionMode returning false means
     * the menu was not changed, and onActionItemClicked returning false means nothing was handled.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        songBlockListView.setDraggable(false);
        updateSongBlockSortIndices();
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void dynamicListViewItemSwapped() {
        isSongModified = true;
    }

    @Override
    public void onRecordingStarted(String message) {
        recordTakeText.setText(message);
        btnRecord.setImageResource(R.drawable.btn_record_on);
        // Setting the base to now makes the timer count from zero; onSaveInstanceState keeps this
        // base so a rebuilt screen continues the count.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
    }

    @Override
    public void onRecordingMessageReceived(String message) {
        GlobalConfig.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
    }

    @Override
    public void onRecordingFinished(Recordings recording) {
        if (recording != null) {
            recordTakeText.setText(recording.getTitle());
        }
        btnRecord.setImageResource(R.drawable.btn_record_off);
        mChronometer.stop();
    }


    @Override
    public void onPlayerStartedPlaying(long base, int seekBarMax, boolean reset) {
        if (reset) {
            playSeekbar.setProgress(0);
        }
        mChronometer.setBase(base);
        playSeekbar.setMax(seekBarMax);
        mChronometer.start();
        btnPlay.setImageResource(R.drawable.btn_play_on);
    }

    @Override
    public void onPlayerSentMessage(String message) {
        GlobalConfig.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
        btnPlay.setImageResource(R.drawable.btn_play_off);
        mChronometer.stop();
        playSeekbar.setProgress(0);
    }

    @Override
    public void onPlayerProgress(int progress) {
        playSeekbar.setProgress(progress);
    }

    @Override
    public void onPlayerStoppedPlaying(boolean complete) {
        btnPlay.setImageResource(R.drawable.btn_play_off);
        mChronometer.stop();
        if (complete) {
            mChronometer.setBase(SystemClock.elapsedRealtime());
            playSeekbar.setProgress(0);
        }
    }

    @Override
    public void onDropboxRequestStarted() {
        getFragmentManager().beginTransaction()
                .add(IndeterminateProgressDialogFragment.newInstance("Uploading to Dropbox..."), TAG_PROGRESS_FRAGMENT)
                .commit();
    }

    @Override
    public void onUploadComplete(FileMetadata result) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onDropboxRequestFinished() {
        IndeterminateProgressDialogFragment fragment = (IndeterminateProgressDialogFragment)
                getFragmentManager().findFragmentByTag(TAG_PROGRESS_FRAGMENT);
        if (fragment != null) {
            //Remove progress.
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        //Remove dropbox fragment.
        Fragment dropboxFragment = getSupportFragmentManager().findFragmentByTag(TAG_DROPBOX_FRAGMENT);
        if (dropboxFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(dropboxFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDropboxTaskSentMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            GlobalConfig.showToast(this, message, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void previewTaskStarted() {
        IndeterminateProgressDialogFragment.newInstance("Please wait...").show(getFragmentManager(), TAG_PROGRESS_FRAGMENT);
    }

    @Override
    public void previewTaskFinished(String html) {
        IndeterminateProgressDialogFragment fragment = (IndeterminateProgressDialogFragment)
                getFragmentManager().findFragmentByTag(TAG_PROGRESS_FRAGMENT);
        if (fragment != null) {
            //Remove progress.
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        if (isPrintRequested) {
            isPrintRequested = false;
            printHtml(html);
        } else if (!TextUtils.isEmpty(html)) {
            //Open email client.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, song.getSongName() + " [Created with Songwriter's Pad]");
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_TEXT, html);
            Recordings currentRecording = playRecordWorkerFragment.getCurrentRecording();
            if (currentRecording != null) {
                // Same folder layout as the song text file: user id, then song id, then the
                // recording's file name.
                File recordingFile = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/"
                        + currentRecording.getUserId() + "/"
                        + currentRecording.getSongId() + "/"
                        + currentRecording.getFileName());
                if (recordingFile.exists()) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(recordingFile));
                }
            }
            // Starts the chooser only when some app can handle the intent; otherwise a toast is
            // shown.
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                startActivity(intent);
            } else {
                GlobalConfig.showToast(getApplicationContext(), "unable to send email", Toast.LENGTH_SHORT);
            }
        }

    }

    /**
     * Loads the page into a WebView and hands it to the platform's print service once loaded.
     */
    private void printHtml(String html) {
        // The page is loaded with no base URL; once it finishes, the song name serves as both the
        // print job and document name.
        printWebView = new WebView(this);
        printWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                printManager.print(song.getSongName(), view.createPrintDocumentAdapter(song.getSongName()), null);
                printWebView = null;
            }
        });
        printWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Registered in onResume for single-song download broadcasts. It reloads the song by id
     * without reading the intent, updates the title and reads the blocks again so downloaded
     * changes show.
     */
    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the song object, including the one kept across configuration changes.
            song = SWPApplication.getDaoSession().getUserSongDao().load(songIndex);
            setTitle(song.getSongName());
            populateListView(true);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
