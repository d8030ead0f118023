/*
 * A caller adds the fragment through newInstance. onCreate reads the word and request type from
 * the arguments, tells the listener the task started, builds the request URL and starts an
 * AsyncTask. The task fetches and parses off the main thread, and onPostExecute then reports
 * either the parsed list or an error message, followed in both cases by dictionaryTaskFinished.
 * The listener is the attached activity, set in onAttach and cleared in onDetach, and the retained
 * instance lets the running task report to whichever activity is attached when it ends.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.models.TwoStringModel;
import com.norrorio.swpad.parsers.DictionaryRespHandler;
import com.norrorio.swpad.parsers.ThesaurusRespHandler;

import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Headless retained worker: fetches the definitions (type 100) or the synonyms and antonyms
 * (type 102) of a word from the dictionary service in the background, parses the XML and hands
 * the result to the activity.
 */
public class DictionaryWorkerFragment extends Fragment {

    public static final int REQUEST_TYPE_DEFINITIONS = 100;
    /**
     * Any type other than 100 takes the thesaurus path, both in the URL and in the choice of
     * parser.
     */
    public static final int REQUEST_TYPE_THESAURUS = 102;
    private static final String WORDNIK_API_KEY = "YOUR_WORDNIK_API_KEY"; // PUT YOUR WORDNIK API KEY HERE

    private static final String ARG_SEARCH_TEXT = "param1";
    private static final String ARG_REQUEST_TYPE = "param2";

    private String searchText;
    private int requestType;

    // callback
    private OnDictionaryWorkerResponseListener mListener;

    public interface OnDictionaryWorkerResponseListener {
        public void dictionaryTaskStarted();
        public void dictionaryTaskFinished();
        public void dictionaryTaskCompletedWithResponse(int requestType, String searchText, ArrayList<TwoStringModel> meaningList, ArrayList<String> thesaurusList);
        public void dictionaryTaskFailedWithError(int requestType, String message);
    }

    public static DictionaryWorkerFragment newInstance(String searchText, int requestType) {
        DictionaryWorkerFragment fragment = new DictionaryWorkerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TEXT, searchText);
        args.putInt(ARG_REQUEST_TYPE, requestType);

        fragment.setArguments(args);
        return fragment;
    }

    public DictionaryWorkerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not recreated with its activity, so this onCreate, and the
        // request it starts, runs once per instance rather than again on each rotation.
        setRetainInstance(true);

        if (getArguments() != null) {
            searchText = getArguments().getString(ARG_SEARCH_TEXT);
            requestType = getArguments().getInt(ARG_REQUEST_TYPE);
        }

        // onAttach runs before onCreate, so the listener is already set when the fragment is added
        // to an activity.
        if (mListener != null)
            mListener.dictionaryTaskStarted();

        // For example, "red car" with type 100 becomes the base address plus
        // /word.xml/red%20car/definitions? and then the api_key parameter, since Uri.encode
        // escapes the space; type 102 uses /relatedWords?relationshipTypes=synonym,antonym& in
        // place of /definitions?.
        String url = GlobalConfig.getServerAddress(GlobalConfig.DICTIONARY_SERVER_ADDRESS, "http://api.wordnik.com/v4")
                + "/word.xml/" + Uri.encode(searchText)
                + (requestType == REQUEST_TYPE_DEFINITIONS ? "/definitions?" : "/relatedWords?relationshipTypes=synonym,antonym&")
                + "api_key=" + WORDNIK_API_KEY;
        new DictionaryTask().execute(url);
    }

    /**
     * Returns the handler that parsed the answer, or null when the request or the parsing failed.
     */
    private class DictionaryTask extends AsyncTask<String, Void, DefaultHandler> {

        @Override
        protected DefaultHandler doInBackground(String... urls) {
            // A null response or any status other than 200 ends the task with null, which
            // onPostExecute reports as a failure.
            HttpResponse response = GlobalConfig.sendHttpGetRequest(urls[0]);
            if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return null;

            // The parser is chosen by the same test on requestType as the URL, so the handler's
            // class later tells onPostExecute which list to send.
            DefaultHandler handler = (requestType == REQUEST_TYPE_DEFINITIONS) ? new DictionaryRespHandler() : new ThesaurusRespHandler();
            try {
                // The handlers compare localName, which only a namespace aware parser fills
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                // Any stream or parse error is caught below and becomes the same null result as a
                // failed request.
                factory.newSAXParser().parse(response.getEntity().getContent(), handler);
                return handler;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(DefaultHandler handler) {
            // Runs on the main thread; when no activity is attached, nothing is reported.
            if (mListener == null)
                return;

            // Exactly one list is non-null: meaningList for definitions, thesaurusList for
            // synonyms and antonyms.
            if (handler instanceof DictionaryRespHandler)
                mListener.dictionaryTaskCompletedWithResponse(requestType, searchText, ((DictionaryRespHandler) handler).getData(), null);
            else if (handler instanceof ThesaurusRespHandler)
                mListener.dictionaryTaskCompletedWithResponse(requestType, searchText, null, ((ThesaurusRespHandler) handler).getData());
            else
                mListener.dictionaryTaskFailedWithError(requestType, "Unable to look up \"" + searchText + "\". Please check your internet connection.");
            // Sent after both the success callback and the failure callback, so a caller can end
            // any busy state in one place.
            mListener.dictionaryTaskFinished();
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach, with a message naming
            // that host.
            mListener = (OnDictionaryWorkerResponseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDictionaryWorkerResponseListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        // Cleared so that a task finishing while no activity is attached does not call into the
        // old activity.
        mListener = null;
    }

}
