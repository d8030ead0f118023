/*
 * Lets the user look up a word's definitions, or its synonyms and antonyms, and shows the result
 * as views built in code. Submitting the search box or tapping the thesaurus button hands the word
 * to the host activity through OnDictionaryFragmentInteractionListener. The answer comes back as a
 * local broadcast, which dictionaryResultReceiver catches only while the fragment is resumed. The
 * receiver stores one result list, clears the other, records the word and redraws the content
 * layout. The same three fields are saved and restored, so the shown result survives recreation,
 * and tapping a thesaurus word submits it as a new definitions lookup.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.norrorio.swpad.R;
import com.norrorio.swpad.models.TwoStringModel;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link GetIdeasDictionaryFragment.OnDictionaryFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link GetIdeasDictionaryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GetIdeasDictionaryFragment extends Fragment {

    /**
     * Bundle keys under which onSaveInstanceState stores the two result lists and the word they
     * belong to; onViewStateRestored reads the same keys.
     */
    private static final String STATE_DICTIONARY_LIST = "state_dict_list";
    private static final String STATE_THESAURUS_LIST = "state_thesaurus_list";
    private static final String STATE_SEARCH_QUERY = "state_search_query";

    private SearchView searchView;
    private Button thesaurusBtn;
    private LinearLayout dictionaryContentView;
    private ImageView wordnikLogo;

    /**
     * Definitions from the last dictionary result; each entry's text2 is shown as a part-of-speech
     * line and its text1 as the meaning. Null when no definitions are shown.
     */
    private ArrayList<TwoStringModel> meaningList;
    /**
     * Last thesaurus result as a flat word list, in which an entry equal to "antonym" separates
     * the synonyms from the antonyms; null when no thesaurus result is shown.
     */
    private ArrayList<String> thesaurusList;
    /**
     * Word shown in the result heading; getMeaning sets it on a definitions request, and the
     * "search" extra of each broadcast overwrites it.
     */
    private String displayedSearchText;

    /**
     * Host activity, set in onAttach and cleared in onDetach, which is why every call through it
     * checks for null first.
     */
    private OnDictionaryFragmentInteractionListener mListener;

    public GetIdeasDictionaryFragment() { }

    /**
     * The arguments bundle is left empty, and the fragment reads nothing from it.
     */
    public static GetIdeasDictionaryFragment newInstance() {
        GetIdeasDictionaryFragment fragment = new GetIdeasDictionaryFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dictionaryFragmentView = inflater.inflate(R.layout.fragment_get_ideas_dictionary, container, false);

        searchView = (SearchView) dictionaryFragmentView.findViewById(R.id.dict_search_view);
        // The text field inside SearchView has no public accessor, so it is found through the
        // framework's resource name in order to make the typed text black.
        TextView searchTextView = (TextView)searchView.findViewById(searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null));
        searchTextView.setTextColor(Color.parseColor("#000000"));
        thesaurusBtn = (Button)dictionaryFragmentView.findViewById(R.id.btn_thesaurus);
        dictionaryFragmentView.findViewById(R.id.btnadd_dic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToIdeas();
            }
        });

        dictionaryContentView = (LinearLayout)dictionaryFragmentView.findViewById(R.id.main_layout_dics);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is trimmed before use, so a query of only spaces counts as empty and
                // shows the message instead of sending a request.
                String searchText = query.trim();
                if (!TextUtils.isEmpty(searchText)) {
                    getMeaning(searchText);
                }
                else
                    showMessage("Enter a valid keyword");
                // Dropping focus hides the keyboard so the result area is visible; returning false
                // leaves the default submit handling to SearchView.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box, by deleting the text or by the close button, wipes the views
                // and all three result fields, so onSaveInstanceState stores nothing and no stale
                // result is redrawn after recreation.
                if (TextUtils.isEmpty(newText)) {
                    dictionaryContentView.removeAllViews();
                    meaningList = null;
                    thesaurusList = null;
                    displayedSearchText = null;
                }
                return false;
            }
        });

        thesaurusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reads whatever is in the box now, so the user need not submit first;
                // the heading word comes later from the broadcast, because getThesaurus does not
                // set displayedSearchText.
                String searchText = searchView.getQuery().toString().trim();
                searchView.clearFocus();
                if (!TextUtils.isEmpty(searchText))
                    getThesaurus(searchText);
                else
                    showMessage("Enter a valid keyword");
            }
        });

        wordnikLogo = (ImageView) dictionaryFragmentView.findViewById(R.id.wordnik_logo);
        wordnikLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the logo is only forwarded; what happens next is up to the host.
                if (mListener != null)
                    mListener.wordnikLogoTapped();
            }
        });

        return dictionaryFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes the interface a precondition of attaching: an activity that lacks it
            // fails here with a ClassCastException carrying the activity's name.
            mListener = (OnDictionaryFragmentInteractionListener) activity;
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

    private BroadcastReceiver dictionaryResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // REQUEST_TYPE_DEFINITIONS is the code getMeaning sends. Any other type, including a
            // missing extra (default 0), is handled as a thesaurus result. Clearing the other list
            // leaves only one kind of result live, which onViewStateRestored relies on.
            if(intent.getIntExtra("type", 0) == DictionaryWorkerFragment.REQUEST_TYPE_DEFINITIONS)
            {
                thesaurusList = null;
                meaningList = intent.getParcelableArrayListExtra("response");
                String searchText = intent.getStringExtra("search");
                displayedSearchText = searchText;
                populateDictionaryResultOnContentView(searchText);
            }
            else
            {
                meaningList = null;
                thesaurusList = intent.getStringArrayListExtra("response");
                String searchText = intent.getStringExtra("search");
                displayedSearchText = searchText;
                populateThesaurusResponseOnContentView(searchText);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Because the receiver is registered in onResume and unregistered here, a result broadcast
        // while the fragment is paused is lost, and the fields keep their previous values.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dictionaryResultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((dictionaryResultReceiver),new IntentFilter("com.norrorio.swp.dict"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null lists are stored as null. In normal flow at most one list is non-null, because the
        // receiver clears the other.
        outState.putParcelableArrayList(STATE_DICTIONARY_LIST, meaningList);
        outState.putStringArrayList(STATE_THESAURUS_LIST, thesaurusList);
        outState.putString(STATE_SEARCH_QUERY, displayedSearchText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Definitions win when both keys hold a list; the thesaurus list is read from the bundle
        // only when no definitions were saved. With no saved list, the content layout stays empty.
        if (savedInstanceState != null) {
            displayedSearchText = savedInstanceState.getString(STATE_SEARCH_QUERY);
            meaningList = savedInstanceState.getParcelableArrayList(STATE_DICTIONARY_LIST);
            if (meaningList != null) {
                populateDictionaryResultOnContentView(displayedSearchText);
            } else {
                thesaurusList = savedInstanceState.getStringArrayList(STATE_THESAURUS_LIST);
                if (thesaurusList != null)
                    populateThesaurusResponseOnContentView(displayedSearchText);
            }
        }
    }

    private void showMessage(String message) {
        if (mListener != null)
            mListener.showMessage(message);
    }

    /**
     * The word is recorded before the request; the receiver later overwrites it with the word sent
     * back in the broadcast.
     */
    void getMeaning(String searchText) {
        displayedSearchText = searchText;
        if (mListener != null)
            mListener.performDictionaryRequest(searchText, DictionaryWorkerFragment.REQUEST_TYPE_DEFINITIONS);
    }

    /**
     * Rebuilds the content layout from meaningList: a clickable heading, then for each definition
     * a bold-italic part-of-speech line and a meaning block. With a null list the layout is only
     * emptied, and the logo keeps its current visibility.
     */
    private void populateDictionaryResultOnContentView(String searchText) {
        dictionaryContentView.removeAllViews();
        if(meaningList!=null)
        {
            wordnikLogo.setVisibility(View.VISIBLE);
            final int length = meaningList.size();
            final TextView heading = new TextView(getActivity());
            // The heading wraps the word in brackets; for example, "cat" becomes " [ cat  ] ".
            heading.setText(" [ "+searchText+"  ] ");
            heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            heading.setTextColor(Color.rgb(0,0,0));
            heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            LinearLayout.LayoutParams titleparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleparams.leftMargin=10;
            titleparams.topMargin=10;
            titleparams.bottomMargin=5;
            dictionaryContentView.addView(heading, titleparams);
            // Tapping the heading opens a browser view of the word's page, built by appending the
            // raw word to a fixed URL prefix.
            heading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://wordnik.com/word/" + searchText)));
                }
            });
            for(int i=0;i<length;i++)
            {
                TextView partOfSpeechView = new TextView(getActivity());
                partOfSpeechView.setText(meaningList.get(i).getText2());
                partOfSpeechView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                partOfSpeechView.setTextColor(Color.rgb(0,0,0));
                partOfSpeechView.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);

                LinearLayout.LayoutParams partOfSpeechParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                partOfSpeechParams.leftMargin=10;
                partOfSpeechParams.topMargin=10;
                dictionaryContentView.addView(partOfSpeechView, partOfSpeechParams);
                TextView meaningView = new TextView(getActivity());
                // The attribution URL line is added only when the URL is non-null and non-empty.
                // For example, text1 "a small animal" with attribution text "from X" and no URL
                // renders as "a small animal", a blank line, then "[from X]".
                if(meaningList.get(i).getAttributionUrl() == null || meaningList.get(i).getAttributionUrl().equals(""))
                {
                    meaningView.setText(meaningList.get(i).getText1() + "\n\n[" + meaningList.get(i).getAttributionText() + "]");
                }
                else
                {
                    meaningView.setText(meaningList.get(i).getText1() + "\n\n[" + meaningList.get(i).getAttributionText() + "]\n" + meaningList.get(i).getAttributionUrl());
                }
                meaningView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                meaningView.setTextColor(Color.rgb(0,0,0));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin=10;
                // Only the last meaning gets a bottom margin, which spaces the list from the end
                // of the layout.
                if(i==length-1)
                    layoutParams.bottomMargin=10;
                dictionaryContentView.addView(meaningView,layoutParams);
            }
        }
    }

    /**
     * Rebuilds the content layout from thesaurusList, which must be non-null. It shows the same
     * clickable heading as the definitions view, a "Synonyms" label and rows of tappable words,
     * then an "Antonyms" label and new rows once the "antonym" marker is reached.
     */
    private void populateThesaurusResponseOnContentView(String searchText) {
        dictionaryContentView.removeAllViews();
        wordnikLogo.setVisibility(View.VISIBLE);
        TextView heading = new TextView(getActivity());
        heading.setText(" [ "+searchText+"  ] ");
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        heading.setTextColor(Color.rgb(0,0,0));
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin=10;
        layoutParams.topMargin=10;
        layoutParams.bottomMargin=5;
        dictionaryContentView.addView(heading, layoutParams);
        final String searchTerm = searchText;
        heading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://wordnik.com/word/" + searchTerm)));
            }
        });

        TextView sectionLabel;
        // currentLen is the running width of the current row in characters, counting each word
        // plus two for its separator; it decides when to wrap to a new row.
        int loopLength = thesaurusList.size();
        int currentTextId = 15000;
        int currentLayoutId = 1000;
        int currentLen = 0;

        sectionLabel = new TextView(getActivity());
        sectionLabel.setText(" Synonyms:  ");
        sectionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        sectionLabel.setTextColor(Color.rgb(0, 0, 0));
        sectionLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams sectionLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionLabelParams.leftMargin=10;
        sectionLabelParams.topMargin=10;
        sectionLabelParams.bottomMargin=5;
        dictionaryContentView.addView(sectionLabel, sectionLabelParams);
        LinearLayout linLayout = new LinearLayout(getActivity());
        linLayout.setId(currentLayoutId);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.leftMargin=10;
        dictionaryContentView.addView(linLayout, rowParams);

        for(int i=0;i<loopLength;i++)
        {
            String word = thesaurusList.get(i).trim();
            // The marker itself is not displayed: it resets the row width, adds the Antonyms label
            // and a fresh row, then skips to the next entry. Only an exact match after trimming
            // counts as the marker.
            if(word.equals("antonym"))
            {
                currentLen = 0;
                sectionLabel = new TextView(getActivity());
                sectionLabel.setText(" Antonyms:  ");
                sectionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                sectionLabel.setTextColor(Color.rgb(0,0,0));
                sectionLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                dictionaryContentView.addView(sectionLabel, sectionLabelParams);
                linLayout = new LinearLayout(getActivity());
                linLayout.setOrientation(LinearLayout.HORIZONTAL);
                linLayout.setId(currentLayoutId+1);
                dictionaryContentView.addView(linLayout, rowParams);
                continue;
            }
            // A word stays on the current row while the running width is under 35. For example,
            // "happy" (7), "cheerful" (10), "joyful" (8) and "content" (9) give 7, 17, 25 and 34,
            // all on one row; adding "delighted" (11) gives 45, so it opens a new row whose width
            // restarts at 11.
            currentLen += word.length()+2;
            if(currentLen < 35)
            {
                TextView wordLabel = new TextView(getActivity());
                wordLabel.setId(currentTextId++);
                // A trailing comma is added except after the last word and after the last synonym
                // before the marker, so no section ends with a separator.
                if(i==loopLength-1)
                {
                    wordLabel.setText(word);
                }
                else
                {
                    String nextWord = thesaurusList.get(i+1).trim();
                    if(nextWord.equals("antonym"))
                    {
                        wordLabel.setText(word);
                    }
                    else
                    {
                        wordLabel.setText(word + ",  ");
                    }
                }
                // Each word label gets its own listener, which looks up that word when tapped.
                wordLabel.setOnClickListener(new OnLabelListenerThesaurus());
                wordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                wordLabel.setTextColor(Color.rgb(121,191,242));
                linLayout.addView(wordLabel);
            }
            else
            {
                // Wrap case: a new horizontal row is added below, the width restarts at this
                // word's own length plus two, and the label is built the same way as on the
                // current row.
                linLayout = new LinearLayout(getActivity());
                linLayout.setOrientation(LinearLayout.HORIZONTAL);
                linLayout.setId(currentLayoutId+1);
                dictionaryContentView.addView(linLayout, rowParams);
                currentLayoutId = linLayout.getId();
                currentLen = word.length()+2;
                TextView wordLabel = new TextView(getActivity());
                wordLabel.setId(currentTextId++);
                if(i==loopLength-1)
                {
                    wordLabel.setText(word);
                }
                else
                {
                    String nextWord = thesaurusList.get(i+1).trim();
                    if(nextWord.equals("antonym"))
                    {
                        wordLabel.setText(word);
                    }
                    else
                    {
                        wordLabel.setText(word + ",  ");
                    }
                }
                wordLabel.setOnClickListener(new OnLabelListenerThesaurus());
                wordLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                wordLabel.setTextColor(Color.rgb(121,191,242));
                linLayout.addView(wordLabel);
            }
        }
    }

    /**
     * Strips the commas added as separators, puts the word in the search box and submits it. That
     * runs onQueryTextSubmit and so requests the word's definitions.
     */
    class OnLabelListenerThesaurus implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if(v instanceof TextView)
            {
                String wordSelected = ((TextView)v).getText().toString().replaceAll(",", "").trim();
                searchView.setQuery(wordSelected,true);
            }
        }
    }

    /**
     * Hands the trimmed text of the search box to the host to be added as an idea; an empty box
     * only shows the message. The text need not have been searched first.
     */
    private void addToIdeas() {
        String searchText = searchView.getQuery().toString().trim();
        if(!TextUtils.isEmpty(searchText))
        {
            if (mListener != null)
                mListener.addWordToIdeasFromDictionary(searchText);
        }
        else
        {
            if (mListener != null)
                mListener.showMessage("Enter a valid keyword");
        }
    }

    /**
     * Unlike getMeaning, this does not record the word; the heading word comes from the broadcast.
     */
    private void getThesaurus(String searchText) {
        if (mListener != null)
            mListener.performDictionaryRequest(searchText, DictionaryWorkerFragment.REQUEST_TYPE_THESAURUS);
    }

    /**
     * Contract the host activity must fulfil; onAttach casts the activity to it.
     */
    public interface OnDictionaryFragmentInteractionListener {
        void showHideProgress(boolean showProgress);
        void showMessage(String msg);
        /**
         * This fragment sends requestType REQUEST_TYPE_DEFINITIONS for dictionary lookups and
         * REQUEST_TYPE_THESAURUS for thesaurus lookups. Its receiver treats only
         * REQUEST_TYPE_DEFINITIONS as a dictionary result.
         */
        void performDictionaryRequest(String searchString, int requestType);
        void wordnikLogoTapped();
        void addWordToIdeasFromDictionary(String word);
    }
}
