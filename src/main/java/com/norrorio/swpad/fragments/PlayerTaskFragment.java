/*
 * Plays one stored audio recording at a time and reports playback state to the hosting activity
 * through OnPlayerCallbackListener. playRecording is the single entry point. It pauses, resumes,
 * switches or freshly loads depending on whether the player is running and whether the requested
 * recording has the same id as recordingToPlay. Each start launches a polling thread that reads
 * the player position every 100 ms and passes it to a Handler, which forwards it as
 * onPlayerProgress. playerBaseTime and pauseTime, both on the SystemClock.elapsedRealtime clock,
 * let the listener derive elapsed play time as now minus base time.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.support.Log;

import java.io.File;
import java.io.IOException;

public class PlayerTaskFragment extends Fragment {

    private OnPlayerCallbackListener mListener;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Elapsed-realtime instant at which playback would have begun had it never paused. It is -1
     * after playback completes, which marks the next resume as a restart from the beginning.
     */
    private long playerBaseTime;
    private long pauseTime;
    private Recordings recordingToPlay;

    public static PlayerTaskFragment newInstance() {
        PlayerTaskFragment fragment = new PlayerTaskFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public PlayerTaskFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the player and its playback
        // survive, and onAttach then binds the new activity as listener.
        setRetainInstance(true);
        if (getArguments() != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Both are set to -1 so that playRecording on the same recording restarts it
                    // as a new song rather than shifting the base time.
                    playerBaseTime = pauseTime = -1;
                    if (mListener != null) {
                        mListener.onPlayerStoppedPlaying(true);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnPlayerCallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    public void playRecording(Recordings rec) {
        if (rec == null) {
            Log.e("Player", "Recording cannot be nil");
        } else {
            // Requesting the recording that is already playing pauses it. A different recording
            // stops the current one and loads the new one.
            if (mediaPlayer.isPlaying()) {
                if (recordingToPlay.getId().equals(rec.getId())) {

                    mediaPlayer.pause();

                    pauseTime = SystemClock.elapsedRealtime();
                    if (mListener != null) {
                        mListener.onPlayerStoppedPlaying(false);
                    }
                } else {

                    mediaPlayer.stop();
                    recordingToPlay = rec;
                    prepareAndPlayRecording();
                }

            } else {
                // The player is paused or completed with the same recording loaded, so it resumes
                // in place instead of reloading the file.
                if (recordingToPlay != null && recordingToPlay.getId().longValue() == rec.getId().longValue()) {
                    boolean isNewSong = false;
                    if (playerBaseTime == -1) {
                        playerBaseTime = SystemClock.elapsedRealtime();
                        isNewSong = true;
                    } else {
                        // Shifts the base by the paused span so elapsed time excludes it: base
                        // 10,000, paused at 15,000 and resumed at 18,000 gives base 13,000, so
                        // 5,000 ms have elapsed at the moment of resuming.
                        playerBaseTime += SystemClock.elapsedRealtime() - pauseTime;
                    }

                    mediaPlayer.start();

                    // The previous polling thread exited when the player stopped playing, so each
                    // start needs a new one.
                    new Thread(playSongTakeSeekbarThread).start();

                    if (mListener != null) {
                        mListener.onPlayerStartedPlaying(playerBaseTime, mediaPlayer.getDuration(), isNewSong);
                    }
                } else {
                    recordingToPlay = rec;
                    prepareAndPlayRecording();
                }
            }
        }
    }


    private void prepareAndPlayRecording() {
        boolean externalStorageAvailable = GlobalConfig.isExternalStorageReady();
        if (externalStorageAvailable) {
            File audioFile = new File(Environment.getExternalStorageDirectory(),
                    "Songwriter's_Pad" + File.separator + recordingToPlay.getUserId()
                            + File.separator + recordingToPlay.getSongId()
                            + File.separator + recordingToPlay.getFileName());
            if (audioFile.exists()) {
                try {
                    // reset returns the player to idle, so a new data source can be set whatever
                    // was loaded before. prepare then runs synchronously on the calling thread.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    new Thread(playSongTakeSeekbarThread).start();
                    if (mListener != null) {
                        playerBaseTime = SystemClock.elapsedRealtime();
                        mListener.onPlayerStartedPlaying(playerBaseTime, mediaPlayer.getDuration(), true);
                    }
                } catch (IOException e) {
                    // The player holds no recording now, so the next tap loads it again.
                    recordingToPlay = null;
                    if (mListener != null) {
                        mListener.onPlayerSentMessage("Failed to play.");
                    }
                }
            } else {
                recordingToPlay = null;
                if (mListener != null) {
                    mListener.onPlayerSentMessage("File does not exists.");
                }
            }
        } else {
            recordingToPlay = null;
            if (mListener != null) {
                mListener.onPlayerSentMessage("SD Card is not mounted.");
            }
        }
    }


    /**
     * Implemented by the host activity. baseTime is on the elapsedRealtime clock, isComplete is
     * false for a pause and true when playback reached the end, and currentPosition is in
     * milliseconds.
     */
    public interface OnPlayerCallbackListener {
        void onPlayerStartedPlaying(long baseTime, int duration, boolean isStartFromBeginning);

        void onPlayerStoppedPlaying(boolean isComplete);

        void onPlayerProgress(int currentPosition);

        void onPlayerSentMessage(String message);
    }

    public long getPlayerBaseTime() {
        return playerBaseTime;
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Only moves the playback position; playerBaseTime is left unchanged.
     */
    public void seekTo(int msecs) {
        mediaPlayer.seekTo(msecs);
    }

    public Recordings getRecordingToPlay() {
        return recordingToPlay;
    }

    //for playing task
    private Runnable playSongTakeSeekbarThread = new Runnable() {
        // A Handler made without a Looper binds to the thread that constructs this fragment, so
        // onPlayerProgress runs there rather than on the polling thread.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (mListener != null)
                    mListener.onPlayerProgress(msg.what);
            }
        };

        public void run() {
            // Ends as soon as the player pauses, stops, completes or is released and nulled by
            // onDestroy.
            while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                try {
                    int positionMs = mediaPlayer
                            .getCurrentPosition();
                    Message msg = new Message();
                    msg.what = positionMs;
                    handler.sendMessage(msg);
                    Thread.sleep(100);
                } catch (Exception e) {
                    Log.d("error:", "" + e.getMessage());
                    return;
                }
            }
        }
    };
}
