/*
 * Records audio takes for one song, stores each take as a database row, and plays takes back,
 * reporting everything to the host activity through OnPlayRecordInteractionListener. onCreate
 * loads the song and its existing recordings. startStopRecording either starts a background thread
 * that runs startRecording or calls stopRecording on the caller's thread. The recording thread
 * reports back through mHandler, whose callbacks run on the thread that created the fragment.
 * During in-app playback a second thread polls mediaPlayer every 100 ms. setRetainInstance(true)
 * keeps the recorder, player and recording list across configuration changes, while mListener is
 * set on attach and cleared on detach.
 */
package com.norrorio.swpad.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.RecordingsDao;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.support.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Fragment to handle recording operations of songs.
 * Activities containing this fragment MUST implement the
 * {@link OnPlayRecordInteractionListener} interface.
 */
public class PlayRecordWorkerFragment extends Fragment {
    /**
     * Argument key for the song's database id, loaded in onCreate.
     */
    private static final String ARG_SONG_INDEX = "songIndex";
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    // Recording usage
    private static final int RECORDING_THREAD_MSG = 1;
    /**
     * Message codes for mHandler; msg.obj carries a String with either a status text or the take
     * title.
     */
    private static final int RECORDING_THREAD_STARTED = 2;

    // Play TakeRecording usage
    private static final int MEDIA_PLAYER_STATE_NOT_PLAYING = 0;
    /**
     * Values of mediaPlayerState. startStopRecording and setCurrentRecording test it for PAUSED
     * before stopping the player.
     */
    private static final int MEDIA_PLAYER_STATE_PLAYING = 1;
    private static final int MEDIA_PLAYER_STATE_PAUSED = 2;

    private UserSong mSong;
    /**
     * playerBaseTime is the elapsedRealtime at which playback started. Both it and pauseTime are
     * set to -1 when playback completes.
     */
    private long pauseTime;
    private int mediaPlayerState;
    private long playerBaseTime;
    /**
     * Written on the calling thread just before the recording thread is started. Thread.start
     * makes the value visible to that thread.
     */
    private int takeNumber;
    private boolean recordingActive;
    /**
     * Recordings rows of this song. stopRecording appends new takes, and its size is the starting
     * point for numbering takes.
     */
    private ArrayList mRecordingArray;
    /**
     * Written on the recording thread and read on the calling thread, hence volatile. It is null
     * when no take is in progress.
     */
    private volatile Recordings onGoingRecording;
    /**
     * Take used for playback: a chosen one, the last finished take, or the list's last entry.
     */
    private Recordings currentRecording;
    private OnPlayRecordInteractionListener mListener;
    private MediaRecorder recorder;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RECORDING_THREAD_MSG:
                    if (mListener != null) {
                        mListener.onRecordingMessageReceived((String) msg.obj);
                    }
                    break;
                case RECORDING_THREAD_STARTED:
                    if (mListener != null) {
                        mListener.onRecordingStarted((String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Created once with the fragment and reused; prepareAndPlayRecording resets it before each
     * file.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Loops while the player is playing, posting the position in ms as msg.what every 100 ms.
     * Example: 12300 ms reaches onPlayerProgress(12300). The loop ends when playback stops or any
     * exception occurs.
     */
    private Runnable playSongTakeSeekbarThread = new Runnable() {
        @SuppressLint("HandlerLeak")
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mListener != null) {
                    mListener.onPlayerProgress(msg.what);
                }
            }
        };
        @Override
        public void run() {
            while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                try {
                    int positionMs = mediaPlayer.getCurrentPosition();
                    Message msg = new Message();
                    msg.what = positionMs;
                    handler.sendMessage(msg);
                    Thread.sleep(100);
                } catch (Exception e) {
                    Log.d("error:", "" + e.getMessage());
                    break;
                }
            }
        }
    };

    /**
     * Full path of the file being recorded, set in startRecording.
     */
    private String songTakePath = "";

    public PlayRecordWorkerFragment() {
        // Required empty public constructor
    }

    private Runnable recordingThread = new Runnable() {
        @Override
        public void run() {
            // Reads takeNumber as it was set by startStopRecording.
            try {
                startRecording(takeNumber);
            }
            catch (Exception e) {
                Log.d("error:", "" + e.getMessage());
                // The take did not start: its recorder is let go and the next tap starts a new one.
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
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param songIndex Id of the song.
     * @return A new instance of fragment PlayRecordWorkerFragment.
     */
    public static PlayRecordWorkerFragment newInstance(long songIndex) {
        PlayRecordWorkerFragment fragment = new PlayRecordWorkerFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SONG_INDEX, songIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so an ongoing take and its recorder are not
        // lost.
        this.setRetainInstance(true);
        if (getArguments() != null) {
            // mSong supplies the user id and song id for the take's folder and database row.
            mSong = SWPApplication.getDaoSession().getUserSongDao().load(getArguments().getLong(ARG_SONG_INDEX));
            // Loads every recording row whose SongId matches this song.
            mRecordingArray = (ArrayList) SWPApplication.getDaoSession().getRecordingsDao().queryBuilder().where(RecordingsDao.Properties.SongId.eq(mSong.getId())).list();
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // -1 marks that there is no playback to time against.
                playerBaseTime = pauseTime = -1;
                mediaPlayerState = MEDIA_PLAYER_STATE_NOT_PLAYING;
                if (mListener != null) {
                    mListener.onPlayerStoppedPlaying(true);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnPlayRecordInteractionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    //----------------------------------------------------------------
    // Recording
    //----------------------------------------------------------------

    /**
     * Starts or stops recording
     */
    public void startStopRecording() {
        if (recordingActive) {
            // A tap before the recording thread has started the take and stored its row is
            // ignored, so the take is stopped by a later tap.
            if (onGoingRecording == null || onGoingRecording.getId() == null) {
                return;
            }
            try {
                // The flag is cleared before stopping. If stopping throws, it stays false and the
                // error surfaces as IllegalStateException.
                recordingActive = false;
                stopRecording();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot close buffered writer.");
            }
        } else {
            recordingActive = true;
            // Starting a take first stops any playback and tells the listener.
            if (mediaPlayer.isPlaying() || mediaPlayerState == MEDIA_PLAYER_STATE_PAUSED) {
                mediaPlayer.stop();
                if (mListener != null) {
                    mListener.onPlayerStoppedPlaying(true);
                }
            }

            mediaPlayerState = MEDIA_PLAYER_STATE_NOT_PLAYING;
            try {
                // The take number is computed on the calling thread and stored in takeNumber, which
                // the recording thread reads.
                takeNumber = getCurrentTake();
                new Thread(recordingThread).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the recording thread. Files go to <external storage>/Songwriter's_Pad/<user
     * id>/<song id>/Take_<timestamp>.m4a. Example: take 3 of song 12 for user 5 is titled "Take 3"
     * in folder Songwriter's_Pad/5/12.
     */
    public void startRecording(int takeNumber) throws IOException {
        String state = android.os.Environment.getExternalStorageState();
        // When storage is not mounted, nothing is recorded: the flag is reset and the state is
        // reported, and no exception reaches recordingThread.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // create a File object for the parent directory
            File swpSongDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Songwriter's_Pad/" + mSong.getUserId() + "/" + mSong.getId());
            if(!swpSongDirectory.isDirectory()) {
                swpSongDirectory.mkdirs();
            }

            String fileName = "Take_" + GlobalConfig.generateTimeStamp(null) + ".m4a";
            songTakePath = new File(swpSongDirectory, fileName).getPath();
            String takeTitle = "Take " + takeNumber;
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then format, then encoder and output
            // file, then prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(songTakePath);
            // The message is obtained up front but sent only after the recorder has started. If
            // prepare or start throws, no started message goes out, no database row is inserted
            // and the recording thread reports the failure.
            Message message = mHandler.obtainMessage(RECORDING_THREAD_STARTED, takeTitle);
            try {
                recorder.prepare();
                recorder.start();
                mHandler.sendMessage(message);

                // Insert new record to database for recording
                onGoingRecording = new Recordings();
                onGoingRecording.setSongId(mSong.getId());
                // The row stores the song's user id, as the file's folder does. Playback rebuilds
                // the file path from this id, the song id and the file name.
                onGoingRecording.setUserId(mSong.getUserId());
                onGoingRecording.setTitle(takeTitle);
                onGoingRecording.setFileName(fileName);
                SWPApplication.getDaoSession().insert(onGoingRecording);

            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown so recordingThread's catch releases the recorder and reports the
                // failure.
                throw e;
            }
        } else {
            recordingActive = false;
            mHandler.sendMessage(mHandler.obtainMessage(RECORDING_THREAD_MSG,
                    "SD Card is not mounted. It is " + state
                            + "."));
        }
    }


    /**
     * Runs on the caller's thread. The finally releases the recorder even if stop throws. Only
     * after a successful stop is the row added, made current and passed to the listener.
     */
    public void stopRecording() throws IOException {
        if (null != recorder) {
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }
            // The list is null when onCreate had no arguments.
            if (mRecordingArray == null) mRecordingArray = new ArrayList();
            mRecordingArray.add(onGoingRecording);
            currentRecording = onGoingRecording; // Update current recording.
            onGoingRecording = null;

            if (mListener != null) {
                mListener.onRecordingFinished(currentRecording);
            }
        }
    }

    /**
     * Returns the first take number whose title is not used by an existing recording
     */
    private int getCurrentTake() {
        // Starts at list size plus one and counts up until no recording uses that title. Example:
        // titles "Take 1" and "Take 3" give size 2, so it tries 3, which is taken, and returns 4.
        // A lower free number such as 2 is not chosen.
        int numTake = 0;
        if (mRecordingArray != null) {
            numTake = mRecordingArray.size() + 1;
        } else {
            numTake += 1;
        }
        String title = "Take " + numTake;
        while (isRecordingExists(title, mRecordingArray)) {
            title = "Take " + (++numTake);
        }
        return numTake;
    }

    private boolean isRecordingExists(String title, List<Recordings> recordings) {
        boolean isRecExists = false;
        if (recordings != null) {
            for (Recordings rec : recordings) {
                // Each recording's title must be non-null here.
                if (rec.getTitle().equals(title)) {
                    isRecExists = true;
                    break;
                }
            }
        }
        return isRecExists;
    }

    public Recordings getCurrentRecording() {
        // With none chosen yet, it falls back to the list's last entry and caches it.
        if (currentRecording == null && mRecordingArray != null && mRecordingArray.size() > 0) {
            currentRecording = (Recordings) mRecordingArray.get(mRecordingArray.size() - 1);
        }
        return currentRecording;
    }

    public void setCurrentRecording(Recordings recording) {
        // A null argument is ignored. Choosing a take stops any playback and resets the state.
        if (recording != null) {
            currentRecording = recording;
            if (mediaPlayer.isPlaying() || mediaPlayerState == MEDIA_PLAYER_STATE_PAUSED) {
                mediaPlayer.stop();
            }
            mediaPlayerState = MEDIA_PLAYER_STATE_NOT_PLAYING;
        }
    }

    public int getRecordingCount() {
        // Counts 0 when the list was never loaded.
        return mRecordingArray != null ? mRecordingArray.size() : 0;
    }

    public boolean isRecording() {
        // recordingActive is set at once, but the recorder is created later on the background
        // thread. This is therefore false until that happens, and again after stop.
        return this.recorder != null && recordingActive;
    }


    //----------------------------------------------------------------
    // Playing Recording
    //----------------------------------------------------------------

    public void playRecording() {
        // Rebuilds the file path from the row's user id, song id and file name. It opens the file
        // in an external app via ACTION_VIEW, and does nothing when no app can handle it.
        if (currentRecording != null) {
            File audioFile = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + currentRecording.getUserId() + "/" + currentRecording.getSongId() + "/" + currentRecording.getFileName());
            if (audioFile.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(audioFile), "audio/*");
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            else if (mListener != null) {
                mListener.onPlayerSentMessage("File does not exists");
            }
        }
    }

    /**
     * In-app playback; currentRecording must be non-null. MediaPlayer requires reset,
     * setDataSource, prepare, start in that order. The polling thread starts after start, so its
     * loop sees isPlaying true.
     */
    private void prepareAndPlayRecording() {
        if (GlobalConfig.isExternalStorageReady()) {
            File audioFile = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + currentRecording.getUserId() + "/" + currentRecording.getSongId() + "/" + currentRecording.getFileName());
            if (audioFile.exists()) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mediaPlayerState = MEDIA_PLAYER_STATE_PLAYING;
                    new Thread(playSongTakeSeekbarThread).start();
                    if (mListener != null) {
                        // The base time is set only when a listener is attached.
                        playerBaseTime = SystemClock.elapsedRealtime();
                        mListener.onPlayerStartedPlaying(playerBaseTime, mediaPlayer.getDuration(), true);
                    }
                } catch (IOException e) {
                    if (mListener != null) {
                        mListener.onPlayerSentMessage("Failed to play.");
                    }
                }
            } else if (mListener != null) {
                mListener.onPlayerSentMessage("File does not exists.");
            }
        } else if (mListener != null) {
            mListener.onPlayerSentMessage("SD Card is not mounted.");
        }
    }

    /**
     * Returns 0 before any playback, the start's elapsedRealtime while playing, and -1 after
     * playback completes.
     */
    public long getPlayerBaseTime() {
        return playerBaseTime;
    }

    public int getDuration() {
        return this.mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    public void seekTo(int msecs) {
        this.mediaPlayer.seekTo(msecs);
    }

    public Recordings getRecordingToPlay() {
        return currentRecording;
    }


    //----------------------------------------------------------------
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnPlayRecordInteractionListener {
        /**
         * onRecordingStarted gets "Take N", onPlayerProgress gets the position in ms, and
         * onPlayerStartedPlaying gets the base time and duration in ms.
         */
        void onRecordingFinished(Recordings rec);
        void onRecordingMessageReceived(String message);
        void onRecordingStarted(String recordingTitle);
        void onPlayerSentMessage(String message);
        void onPlayerStartedPlaying(long baseTime, int duration, boolean seekEnabled);
        void onPlayerStoppedPlaying(boolean chronoStop);
        void onPlayerProgress(int currentPosition);
    }
}
