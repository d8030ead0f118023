/*
 * Records audio takes for one song and keeps the list of that song's stored recordings. The host
 * activity calls startStopRecording to toggle recording. Starting picks the next unused take
 * number on the calling thread. A worker thread then sets up a MediaRecorder, writes a timestamped
 * .m4a file under a per-user, per-song folder on external storage, and inserts a database row once
 * recording has begun. Worker events reach the listener through a Handler bound to the thread that
 * created the fragment. Stopping runs on the caller's thread: it releases the recorder, appends
 * the row to the in-memory list and reports it through onRecordingFinished.
 */
package com.norrorio.swpad.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.RecordingsDao;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.support.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordingTaskFragment extends Fragment {

    /**
     * What codes for mHandler: this one carries a text message for onRecordingMessageReceived, and
     * the next one carries the take title for onRecordingStarted.
     */
    private static final int RECORDING_THREAD_MSG = 1;
    private static final int RECORDING_THREAD_STARTED = 2;
    /**
     * Key used both in the creation arguments and in the saved state for the song id.
     */
    private static final String ARG_SONG_ID = "songID";

    /**
     * Song id rather than a list position; it scopes the database query, the new rows and the
     * output folder.
     */
    private long mSongIndex;

    /**
     * Filled by the query in onCreate and appended to in stopRecording; its size and titles drive
     * take numbering in getCurrentTake.
     */
    private List<Recordings> mRecordingArray;    // to hold all recordings associated with fetched song

    /**
     * Set on the caller's thread just before the worker starts, then read by the worker in
     * recordingThread.
     */
    private int takeNumber;
    private MediaRecorder recorder;
    /**
     * Turns true as soon as a start is requested, so it is already true while the worker is still
     * preparing the recorder.
     */
    private boolean recordingActive;
    /**
     * The worker assigns it before inserting the row; the null and id check in startStopRecording
     * treats a null id as a row not yet stored.
     */
    private volatile Recordings onGoingRecording; // to hold the recording that user current records
    private Recordings currentRecording; // to hold current recording -- last created one

    private RecordingCallbackListener mListener;

    /**
     * onAttach requires the activity to implement this. The started and message callbacks arrive
     * through mHandler, while the finished callback comes directly on the thread that called
     * startStopRecording.
     */
    public interface RecordingCallbackListener {
        public void onRecordingMessageReceived(String message);

        public void onRecordingStarted(String takeTitle);

        public void onRecordingFinished(Recordings recording);
    }

    /**
     * Relays worker-thread events to the listener on the Handler's looper thread; a listener
     * cleared by onDetach turns the message into a no-op.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case RECORDING_THREAD_MSG :
                {
                    if(mListener != null)
                        mListener.onRecordingMessageReceived((String) msg.obj);
                }
                break;

                case RECORDING_THREAD_STARTED :
                {
                    if(mListener != null)
                        mListener.onRecordingStarted((String) msg.obj);
                }
                break;
            }
        }
    };

    private String songTakePath = "";

    /**
     * Stores the song id in the arguments so it is available again when the system recreates the
     * fragment.
     */
    public static RecordingTaskFragment newInstance(long songId) {
        RecordingTaskFragment fragment = new RecordingTaskFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SONG_ID, songId);

        fragment.setArguments(args);
        return fragment;
    }

    public RecordingTaskFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its recorder and take state, across activity recreation, so
        // the database query below is not repeated on each rotation.
        setRetainInstance(true);

        if (getArguments() != null) {
            mSongIndex = getArguments().getLong(ARG_SONG_ID);
        }

        // Saved state is read after the arguments and so takes precedence; both use the same key.
        if(savedInstanceState != null) {
            mSongIndex = savedInstanceState.getLong(ARG_SONG_ID);
        }

        // fetch previous recordings for this song
        mRecordingArray = SWPApplication.getDaoSession().getRecordingsDao().queryBuilder()
                .where(RecordingsDao.Properties.SongId.eq(mSongIndex)).list();
    }

    /**
     * Throws if the activity lacks the callback interface, so mListener is non-null while the
     * fragment is attached.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (RecordingCallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * With the listener cleared, later handler messages and finish callbacks are silently skipped.
     */
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(ARG_SONG_ID, mSongIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (recorder != null) {
            // An active take is stopped through startStopRecording, which also adds it to the list
            // and reports it.
            if (recordingActive)
                startStopRecording();
            else {
                recorder.stop();
                recorder.release();
            }
        }

        recorder = null;
    }

    /**
     * Toggles on recordingActive. Start sets the flag, computes the take number here and hands the
     * MediaRecorder work to a new thread. Stop runs synchronously on the caller's thread.
     */
    public void startStopRecording() {
        if (recordingActive) {
            // a tap before the recording thread has started the take and stored its row is
            // ignored, so the take is stopped by a later tap
            if (onGoingRecording == null || onGoingRecording.getId() == null)
                return;
            // Cleared before stopping, so the fragment is idle even if stopRecording throws.
            recordingActive = false;
            try {
                // Any failure in stopRecording, including MediaRecorder.stop throwing, is rethrown
                // as an IllegalStateException.
                stopRecording();
            } catch (Exception e) {
                throw new IllegalStateException(
                        "Cannot close buffered writer.");
            }
        } else {
            // Set before the thread starts, so a second tap during setup takes the stop branch and
            // returns early until the row exists.
            recordingActive = true;
            try {
                // Example: with stored takes titled Take 1, Take 2 and Take 4, size plus one gives
                // 4, which exists, so the take becomes 5.
                takeNumber = getCurrentTake();
                new Thread(recordingThread).start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Body of the worker thread. A failure is logged, any partial recorder is released, the flag
     * is cleared and the listener is told through mHandler.
     */
    private Runnable recordingThread = new Runnable() {
        @Override
        public void run() {
            try {
                startRecording(takeNumber);
            } catch (Exception e) {
                Log.d("error:", "" + e.getMessage());
                // the take did not start: its recorder is let go and the next tap starts a new one
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                recordingActive = false;
                mHandler.sendMessage(mHandler.obtainMessage(RECORDING_THREAD_MSG, "Failed to record."));
            }
        }
    };

    /**
     * Runs on the worker thread. When external storage is not mounted, it clears the flag and
     * sends a message instead of throwing.
     */
    public void startRecording(int takeNumber) throws IOException {

        // if sd card is mounted
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // The path is the external storage root, then the app folder, then the user id, then
            // the song id, so different users and songs use separate folders.
            File swpSongDirectory = new File(Environment
                    .getExternalStorageDirectory().getAbsolutePath(),
                    "Songwriter's_Pad/" + GlobalConfig.getSPSyncUserId() + "/"
                            + mSongIndex);

            // if song directory is being created for the first time,
            // a new directory is created
            if (!swpSongDirectory.isDirectory())
                swpSongDirectory.mkdirs();

            // take file name based on the current timestamp
            String fileName = "Take_" + GlobalConfig.generateTimeStamp(null) + ".m4a";
            File file = new File(swpSongDirectory, fileName);
            // songTakePath keeps the full path for the recorder; the database row gets only the
            // file name.
            songTakePath = file.getPath();

            // Uses the number chosen by getCurrentTake, for example Take 5.
            String takeTitle = "Take " + takeNumber;

            recorder = new MediaRecorder();

            // MediaRecorder needs the source, then the output format, then the encoder, all before
            // prepare; reordering these calls makes it throw.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(2);

            recorder.setOutputFile(songTakePath);

            // Obtained before prepare but sent only after start succeeds, so a failed start never
            // announces a title.
            Message recordMessage = mHandler.obtainMessage(RECORDING_THREAD_STARTED, takeTitle);

            try {
                recorder.prepare();
                recorder.start();

                // notify user that recording has started.
                mHandler.sendMessage(recordMessage);

                // add record entry to db
                // add entry in db only after recording starts to avoid "empty/false" records
                onGoingRecording = new Recordings();
                onGoingRecording.setSongId(mSongIndex);
                onGoingRecording.setUserId(GlobalConfig.getSPSyncUserId());
                onGoingRecording.setTitle(takeTitle);
                onGoingRecording.setFileName(fileName);

                // Once the row is inserted, startStopRecording will allow this take to be stopped.
                SWPApplication.getDaoSession().insert(onGoingRecording);

            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown so recordingThread releases the recorder and reports the failure.
                throw e;
            }
        } else {
            recordingActive = false;
            mHandler.sendMessage(mHandler.obtainMessage(RECORDING_THREAD_MSG, "SD Card is not mounted. It is " + state + "."));
        }

    }

    /**
     * Does nothing when there is no recorder. The finally block releases the recorder even if stop
     * throws, but the exception then skips the list update and the callback.
     */
    public void stopRecording() throws IOException {
        if (recorder != null) {
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }

            // add new recording entry to our array
            if(mRecordingArray == null)
                mRecordingArray = new ArrayList<Recordings>();

            // Adding the finished take here lets the next getCurrentTake count it.
            mRecordingArray.add(onGoingRecording);

            currentRecording = onGoingRecording;
            onGoingRecording = null;
            // Called on the caller's thread rather than through mHandler.
            if(mListener != null)
                mListener.onRecordingFinished(currentRecording);
        }
    }

    /* Get the next take for this song by querying the array list */
    private int getCurrentTake() {
        // Starts at 1 when there is no list.
        int take = 1;

        if(mRecordingArray != null) {
            // count the recordings for this song
            take = mRecordingArray.size() + 1;
        }

        // keep checking for uniqueness of takes
        // and change the new take accordingly
        while(isRecordingExists("Take " + take, mRecordingArray)){
            take++;
        }

        return take;
    }

    /**
     * Linear scan comparing titles exactly; a null list counts as no match.
     */
    private boolean isRecordingExists(String take, List<Recordings> recList) {
        boolean exists = false;

        if(recList != null) {
            for(Recordings rec : recList) {
                if(rec.getTitle().equals(take)) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    // getters
    public Recordings getCurrentRecording() {
        // Falls back lazily to the last list entry, which after onCreate is the last row returned
        // by the query.
        if(currentRecording == null && this.mRecordingArray != null && this.mRecordingArray.size() > 0)
            currentRecording = mRecordingArray.get(this.mRecordingArray.size() - 1);
        return currentRecording;
    }

    // setters
    public void setCurrentRecording(Recordings currentRecording) {
        // Null is ignored, so this setter cannot clear the current recording.
        if(currentRecording != null)
            this.currentRecording = currentRecording;
    }

    public int getRecordingCount() {
        return this.mRecordingArray != null ? this.mRecordingArray.size() : 0;
    }

    public boolean isRecording() {
        // recordingActive turns true before the worker creates the recorder, so this stays false
        // until a recorder exists and the flag is set.
        return recorder != null && recordingActive;
    }
}
