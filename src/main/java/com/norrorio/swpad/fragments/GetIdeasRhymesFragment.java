/*
 * Lets the user search for words that rhyme with a keyword and shows them grouped by syllable
 * count as tappable labels. Submitting the search box stores the word and asks the host activity,
 * through OnRhymesFragmentInteractionListener, to fetch rhymes. Results come back as a local
 * broadcast, which rhymesResultReceiver handles only while the fragment is resumed.
 * showRhymesInContentView sorts the list, then lays out a heading, a label for each syllable group
 * and wrapped rows of words. Tapping a word passes the searched word and the rhyme to the host,
 * and the list and word are saved and restored across recreation.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.norrorio.swpad.R;
import com.norrorio.swpad.models.TwoStringModel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link GetIdeasRhymesFragment.OnRhymesFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link GetIdeasRhymesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GetIdeasRhymesFragment extends Fragment {
    /**
     * Bundle keys used by onSaveInstanceState and onViewStateRestored.
     */
    private static final String STATE_RHYMES_LIST = "state_list";
    private static final String STATE_SEARCH_TEXT = "state_search_text";

    private SearchView searchView;
    // parent linear layout holding the rhyme results
    private LinearLayout rhymesContentView;
    /**
     * Last rhyme result; each entry's text1 is the syllable count and its text2 the rhyming word.
     * Null after the box is cleared.
     */
    private ArrayList<TwoStringModel> rhymesResultsList;
    private OnRhymesFragmentInteractionListener mListener;
    /**
     * Word last submitted, used in the heading and passed to addRhyme; it is not cleared when the
     * box is emptied.
     */
    private String searchText;

    public GetIdeasRhymesFragment() {
    }

    public static GetIdeasRhymesFragment newInstance() {
        GetIdeasRhymesFragment fragment = new GetIdeasRhymesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rhymesView = inflater.inflate(R.layout.fragment_get_ideas_rhymes, container, false);

        searchView = (SearchView) rhymesView.findViewById(R.id.rhymes_search_view);
        // The inner text field of SearchView is reached by its framework resource name so the
        // typed text can be made black.
        TextView searchTextView = (TextView)searchView.findViewById(searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        searchTextView.setTextColor(Color.parseColor("#000000"));

        rhymesContentView = (LinearLayout)rhymesView.findViewById(R.id.main_layout);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                String searchText = query.trim();
                if(!TextUtils.isEmpty(searchText))
                {
                    // Stored in the fragment field rather than the local variable, so the heading
                    // and word taps use the submitted word.
                    GetIdeasRhymesFragment.this.searchText = searchText;
                    searchRhymes(searchText);
                }
                else
                {
                    if (mListener != null)
                        mListener.showMessage("Enter a valid keyword");
                }
                searchView.clearFocus();
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty box clears the results and the views, but searchText keeps the last
                // submitted word.
                if(TextUtils.isEmpty(newText))
                {
                    rhymesResultsList = null;
                    rhymesContentView.removeAllViews();
                }
                return false;
            }
        });

        return rhymesView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnRhymesFragmentInteractionListener) activity;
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

    private BroadcastReceiver rhymesResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or empty result empties the content layout instead of showing a heading with
            // no words.
            rhymesResultsList = intent.getParcelableArrayListExtra("RHYMES");
            if(rhymesResultsList!=null && rhymesResultsList.size()>0)
                showRhymesInContentView();
            else
                rhymesContentView.removeAllViews();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in onResume and unregistered here, so results sent while the
        // fragment is paused are dropped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rhymesResultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((rhymesResultReceiver),new IntentFilter("com.norrorio.swp.rhymes"));
    }

    private void searchRhymes(String searchText) {
        if(mListener!=null)
            mListener.performGetRhymesRequest(searchText);
    }

    /**
     * Rebuilds the content layout from rhymesResultsList, which must be non-null. The list is
     * sorted in place, so the order saved later changes too.
     */
    private void showRhymesInContentView() {
        rhymesContentView.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin=10;
        layoutParams.topMargin=10;
        layoutParams.bottomMargin=5;
        TextView heading = new TextView(getActivity());
        heading.setText("Words that rhyme with " + searchText);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        heading.setTextColor(Color.rgb(0,0,0));
        rhymesContentView.addView(heading, layoutParams);

        String prevSyllableCount = "";
        int currentTextId = 15000;
        int currentLayoutId = 10000;
        LinearLayout linLayout = null;
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.leftMargin = 10;

        int currentLength = 0;

        // Groups are formed only from consecutive entries with an equal syllable count. There is
        // one label per count only if the comparator places equal counts next to each other.
        Collections.sort(rhymesResultsList,new TwoStringModel.TwoStringModelComparator());
        for(TwoStringModel model : rhymesResultsList)
        {
            // new syllable count -> new label and new row in the view
            if(!model.getText1().equals(prevSyllableCount))
            {
                // here add a label which shows the syllable count
                prevSyllableCount = model.getText1();
                TextView syllableLabel = new TextView(getActivity());
                syllableLabel.setText("  "+prevSyllableCount+" syllables");
                syllableLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                syllableLabel.setTextColor(Color.rgb(0,0,0));
                rhymesContentView.addView(syllableLabel);
                // Nulling the row forces the next word onto a fresh row under the new label.
                linLayout = null;
            }

            // A new row starts when the word's length plus the row's current length reaches 36.
            // For example, a row holding "cat, hat" (8) accepts "bat" (3 + 8 = 11) and becomes
            // "cat, hat, bat" (13); the separator is not counted in this test.
            if(linLayout == null || (model.getText2().length()+currentLength) >= 36)
            {
                // add a new linear layout to the parent layout
                linLayout = new LinearLayout(getActivity());
                linLayout.setId(currentLayoutId++);
                rhymesContentView.addView(linLayout, rowParams);
                currentLength = 0;
            }

            // add the word to it
            // format
            // word1, word2, word3, (block)
            StringBuilder wordString = new StringBuilder();
            // Only words after the first on a row get a ", " prefix, and the prefix's length is
            // added to the row length.
            if(currentLength != 0) {
                wordString.append(", ");
            }
            wordString.append(model.getText2());
            currentLength += wordString.toString().length();

            TextView wordLabel = new TextView(getActivity());
            wordLabel.setId(currentTextId++);
            wordLabel.setText(wordString.toString());
            wordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            wordLabel.setTextColor(Color.rgb(121,191,242));
            wordLabel.setOnClickListener(new OnLabelListener());
            linLayout.addView(wordLabel);
        }
    }

    class OnLabelListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            if(view instanceof TextView)
            {
                // Stripping commas and trimming turns a label such as ", bat" back into the bare
                // word.
                String wordSelected = ((TextView)view).getText().toString().replaceAll(",", "").replaceAll("'","'").trim();
                if(mListener!=null)
                    mListener.addRhyme(searchText,wordSelected);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty list is not saved, so nothing is redrawn for it after recreation.
        if(rhymesResultsList!=null && rhymesResultsList.size()>0)
            outState.putParcelableArrayList(STATE_RHYMES_LIST, rhymesResultsList);
        outState.putString(STATE_SEARCH_TEXT, searchText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The bundle is read only when the field is null; if the fragment object still holds a
        // list, that list is redrawn instead.
        if (rhymesResultsList == null && savedInstanceState != null) {
            rhymesResultsList = savedInstanceState.getParcelableArrayList(STATE_RHYMES_LIST);
            searchText = savedInstanceState.getString(STATE_SEARCH_TEXT);
        }

        if(rhymesResultsList!=null)
            showRhymesInContentView();
    }

    /**
     * Contract the host activity must fulfil; onAttach casts the activity to it and fails with a
     * ClassCastException otherwise.
     */
    public interface OnRhymesFragmentInteractionListener {
        void showHideProgress(boolean showProgress);
        void showMessage(String msg);
        void performGetRhymesRequest(String searchText);
        void addRhyme(String searchWord, String rhymingWord);
    }
}
