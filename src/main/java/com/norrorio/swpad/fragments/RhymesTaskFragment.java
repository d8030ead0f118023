/*
 * Fetches rhymes for one word from a remote service when the fragment is created and passes the
 * parsed results to the host activity. onCreate builds the request URL from a configured server
 * address and the URL-encoded word, then runs it through SPSync's getRhymes with Volley listeners.
 * The success listener parses a JSON array of objects into TwoStringModel pairs of syllables and
 * word, and the error listener reports a null result. A started call precedes the request and a
 * finished call follows every reply, and both are skipped while no activity is attached.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.models.TwoStringModel;
import com.norrorio.swpad.spsync.SPSync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RhymesTaskFragment extends Fragment {

    /**
     * Argument key for the word to rhyme.
     */
    private static final String ARG_SEARCH_TEXT = "param1";

    // UI params
    private String searchText;

    // callback
    private OnRhymesTaskListener mListener;

    /**
     * rhymesFetchTaskCompletedWithResult receives null on a JSON or network error, and also when
     * the reply array is empty.
     */
    public interface OnRhymesTaskListener {
        public void rhymesTaskStarted();
        public void rhymesTaskFinished();
        public void rhymesFetchTaskCompletedWithResult(ArrayList<TwoStringModel> twoStringModels);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RhymesTaskFragment.
     */
    public static RhymesTaskFragment newInstance(String rhymeText) {
        RhymesTaskFragment fragment = new RhymesTaskFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TEXT, rhymeText);

        fragment.setArguments(args);
        return fragment;
    }

    public RhymesTaskFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate and so the request run once rather than on
        // each recreation.
        setRetainInstance(true);

        if (getArguments() != null) {
            searchText = getArguments().getString(ARG_SEARCH_TEXT);
        }

        // onAttach runs before onCreate, so the listener is normally already set here.
        if(mListener != null)
            mListener.rhymesTaskStarted();

        // The server address comes from config with a default fallback, the word is URL-encoded so
        // spaces and symbols survive, and at most 50 results are requested.
        String url = GlobalConfig.getServerAddress(GlobalConfig.RHYMES_SERVER_ADDRESS, "http://datacloudapi.com/cgi-bin/rhymebrain") + "?function=getRhymes&word=" + Uri.encode(searchText) + "&maxResults=50";
        SPSync.getInstance(getActivity()).getRhymes(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // An empty body ends without a result callback, but the finally block still
                    // sends rhymesTaskFinished.
                    if (TextUtils.isEmpty(response))
                        return;

                    JSONArray rhymesJson;
                    try {
                        rhymesJson = new JSONArray(response);
                        ArrayList<TwoStringModel> rhymesArrayList = null;
                        JSONObject jsonObject;
                        TwoStringModel rhyme;
                        // Each element needs string fields syllables and word; a missing one
                        // throws JSONException and drops the whole list.
                        for (int i = 0; i < rhymesJson.length(); i++) {
                            rhyme = new TwoStringModel();

                            jsonObject = rhymesJson.getJSONObject(i);
                            rhyme.setText1(jsonObject.getString("syllables"));
                            rhyme.setText2(jsonObject.getString("word"));

                            // Created lazily, so an empty array gives a null result rather than an
                            // empty list.
                            if(rhymesArrayList == null)
                                rhymesArrayList = new ArrayList<TwoStringModel>();

                            rhymesArrayList.add(rhyme);
                        }
                        if(mListener != null)
                            mListener.rhymesFetchTaskCompletedWithResult(rhymesArrayList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(mListener != null)
                            mListener.rhymesFetchTaskCompletedWithResult(null);
                    }
                } finally {
                    // Runs after every success-listener path, including the early return and the
                    // JSON error.
                    if(mListener != null)
                        mListener.rhymesTaskFinished();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Reports null and then finished, the same order as the success path.
                if(mListener != null) {
                    mListener.rhymesFetchTaskCompletedWithResult(null);
                    mListener.rhymesTaskFinished();
                }
            }
        });
    }

    /**
     * Throws if the activity does not implement OnRhymesTaskListener.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnRhymesTaskListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
