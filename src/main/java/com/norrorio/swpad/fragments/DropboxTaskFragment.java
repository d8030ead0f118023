/*
 * A retained fragment with no UI: when it is created with arguments it starts one
 * DropboxUploadTask, which reads mFilePath on a background thread and sends the file through a
 * DbxClientV2. That client sends its calls through AddressedRequestor, so the content-host address
 * comes from GlobalConfig. The host activity becomes the listener in onAttach and stops being it
 * in onDetach, and each task callback checks for null, so results that arrive while no activity is
 * attached are dropped. Listener calls come in a fixed order: started, then either complete or
 * error followed by a message, then finished.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.norrorio.swpad.models.GlobalConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fragment with no UI that uploads a song's file to the linked Dropbox account in the background
 * and reports to the host activity when the upload starts, ends and how it went.
 */
public class DropboxTaskFragment extends Fragment {

    /**
     * Argument keys; newInstance writes both and onCreate reads only the file path.
     */
    private static final String ARG_SONG_ID = "song_id";
    private static final String ARG_FILE_PATH = "file_path";
    /**
     * Dropbox's content host, which takes uploads. GlobalConfig.DROPBOX_SERVER_ADDRESS can point
     * them elsewhere.
     */
    private static final String DROPBOX_CONTENT_ADDRESS = "https://content.dropboxapi.com";

    /**
     * Set on the main thread in onCreate before the task starts, then read by doInBackground.
     */
    private String mFilePath;
    /**
     * The attached activity, or null between onDetach and the next onAttach.
     */
    private OnDropboxtakeResponseInteractionListener mListener;

    public static DropboxTaskFragment newInstance(long songId, String filePath) {
        DropboxTaskFragment fragment = new DropboxTaskFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SONG_ID, songId);
        args.putString(ARG_FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    public DropboxTaskFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the upload runs once and reports to whichever activity is attached.
        setRetainInstance(true);
        // With no arguments, as when built through the empty constructor, no upload is started.
        if (getArguments() != null) {
            mFilePath = getArguments().getString(ARG_FILE_PATH);
            new DropboxUploadTask().execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails early with a readable message when the host activity does not implement the
            // listener.
            mListener = (OnDropboxtakeResponseInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDropboxtakeResponseInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnDropboxtakeResponseInteractionListener {
        void onDropboxRequestStarted();

        void onUploadComplete(FileMetadata result);

        void onError(Exception e);

        void onDropboxRequestFinished();

        void onDropboxTaskSentMessage(String message);
    }

    /**
     * Uploads the file to the root of the Dropbox account under its own name, replacing an
     * earlier upload of it. Callbacks run on the main thread.
     */
    private class DropboxUploadTask extends AsyncTask<Void, Void, FileMetadata> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * there. A null result means this holds the cause.
         */
        private Exception mError;

        @Override
        protected void onPreExecute() {
            if (mListener != null) {
                mListener.onDropboxRequestStarted();
            }
        }

        @Override
        protected FileMetadata doInBackground(Void... params) {
            File file = new File(mFilePath);
            // Requests are built with the client identifier "swpad" and go through the requestor
            // below.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("swpad")
                    .withHttpRequestor(new AddressedRequestor(GlobalConfig.getServerAddress(GlobalConfig.DROPBOX_SERVER_ADDRESS, DROPBOX_CONTENT_ADDRESS)))
                    .build();
            DbxClientV2 client = new DbxClientV2(config, GlobalConfig.getDropboxAccessToken());
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                // The Dropbox path is the bare file name at the root, for example "/" + "demo.txt"
                // gives "/demo.txt".
                return client.files().uploadBuilder("/" + file.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
            } catch (DbxException | IOException e) {
                // Returning null is how failure reaches onPostExecute.
                mError = e;
                return null;
            } finally {
                // The stream is closed on success and on failure; a failure to close is only
                // printed and does not change the result.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(FileMetadata result) {
            // No activity is attached, so every callback of this run is skipped.
            if (mListener == null) {
                return;
            }
            if (result != null) {
                mListener.onUploadComplete(result);
                mListener.onDropboxTaskSentMessage("Song uploaded to Dropbox: " + result.getPathDisplay());
            } else {
                mListener.onError(mError);
                mListener.onDropboxTaskSentMessage("Unable to upload song to Dropbox.");
            }
            // Called after either branch, so the host can always end its progress display here.
            mListener.onDropboxRequestFinished();
        }
    }

    /**
     * The SDK's own requestor, with requests for Dropbox's content host sent to the given address
     * instead. With the default address nothing changes.
     */
    private static class AddressedRequestor extends HttpRequestor {
        private final String mAddress;

        AddressedRequestor(String address) {
            mAddress = address;
        }

        private String address(String url) {
            // Only the prefix is swapped: DROPBOX_CONTENT_ADDRESS followed by some path P becomes
            // mAddress followed by P. URLs for other hosts pass through unchanged.
            return url.startsWith(DROPBOX_CONTENT_ADDRESS) ? mAddress + url.substring(DROPBOX_CONTENT_ADDRESS.length()) : url;
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            // Each method rewrites the URL and then hands the call to the SDK's standard
            // requestor.
            return StandardHttpRequestor.INSTANCE.doGet(address(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPost(address(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPut(address(url), headers);
        }
    }
}
