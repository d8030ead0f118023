/*
 * Shows a scrollable list of words or phrases taken from one mood column of a database table, and
 * reports a tapped entry to the host activity. newInstance stores the view type in the arguments
 * and onCreate reads it back. onCreateView wires nine mood buttons, builds the adapter and loads
 * rows through fillListIdeas. A mood click clears the old highlight, highlights the clicked
 * button, records its id and mood and reloads the list. The mood string is both the column queried
 * and the column the adapter reads. The open cursor is kept in currentCursor so a recreated view
 * can reuse it, and the mood and button id go into saved instance state.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norrorio.swpad.R;
import com.norrorio.swpad.support.CursorRecyclerViewAdapter;
import com.norrorio.swpad.support.SWPDBUpdateHelper;

/*
 * Fragment to display list of words and phrases. User can select them to add them.
 * Users can filter words/phrases according to the mood specified.
 *
 * Activities containing this fragment MUST implement the
 * {@link OnWordsPhrasesInteractionListener} interface.
 */

public class GetIdeasWordsPhrasesFragment extends Fragment {
    /**
     * Argument key for the view type, which is either VIEW_TYPE_WORDS or VIEW_TYPE_PHRASES and is
     * read back in onCreate.
     */
    private static final String PARAMS_VIEW_TYPE = "params_view_type";
    public static final int VIEW_TYPE_WORDS = 0;
    public static final int VIEW_TYPE_PHRASES = 1;
    /**
     * Bundle keys under which onSaveInstanceState stores the mood column and the highlighted
     * button id, restored in onCreateView.
     */
    private static final String STATE_MOOD_VALUE = "state_mood";
    private static final String STATE_MOOD_BUTTON_ID = "state_mood_btn_id";

    private RecyclerView wordsPhrasesRecyclerView;
    private Button btn_love, btn_hate, btn_happy, btn_sad, btn_desire, btn_anger, btn_hope, btn_fear, btn_silly;
    /**
     * Id of the highlighted mood button. buttonOff clears whichever button this names, so it must
     * always match the button last activated. The default desire button pairs with the default
     * mood below.
     */
    private int button_id = R.id.desire;
    private int currentViewType;
    /**
     * Mood column name, used in the query's column list and WHERE clause and by the adapter to
     * read each row's text.
     */
    private String mood = "ZDESIRE";
    private OnWordsPhrasesInteractionListener mListener;
    private GetIdeasWordsPhrasesAdapter mRecyclerViewAdapter;
    /**
     * Cursor the adapter currently shows. It outlives the view so onCreateView can reattach it
     * without a new query, and onDestroy closes it.
     */
    private Cursor currentCursor;

    public GetIdeasWordsPhrasesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     * @return A new instance of fragment GetIdeasWordsPhrasesFragment.
     */
    public static GetIdeasWordsPhrasesFragment newInstance(int viewType) {
        GetIdeasWordsPhrasesFragment fragment = new GetIdeasWordsPhrasesFragment();
        Bundle args = new Bundle();
        // The view type travels in the arguments because the framework may recreate the fragment
        // through the empty constructor.
        args.putInt(PARAMS_VIEW_TYPE, viewType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments currentViewType keeps its default 0, which is VIEW_TYPE_WORDS.
        if (getArguments() != null) {
            currentViewType = getArguments().getInt(PARAMS_VIEW_TYPE, VIEW_TYPE_WORDS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View layoutView = inflater.inflate(R.layout.fragment_get_ideas_words_phrases, container, false);

        wordsPhrasesRecyclerView = (RecyclerView) layoutView.findViewById(R.id.words_recycler_list);
        wordsPhrasesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        btn_love = (Button) layoutView.findViewById(R.id.love);
        btn_love.setOnClickListener(new ButtonClickListener("ZLOVE"));
        btn_hate = (Button) layoutView.findViewById(R.id.hate);
        btn_hate.setOnClickListener(new ButtonClickListener("ZHATE"));
        btn_happy = (Button) layoutView.findViewById(R.id.happy);
        btn_happy.setOnClickListener(new ButtonClickListener("ZJOY"));
        btn_sad = (Button) layoutView.findViewById(R.id.sad);
        btn_sad.setOnClickListener(new ButtonClickListener("ZSAD"));
        btn_desire = (Button) layoutView.findViewById(R.id.desire);
        btn_desire.setOnClickListener(new ButtonClickListener("ZDESIRE"));
        btn_anger = (Button) layoutView.findViewById(R.id.anger);
        btn_anger.setOnClickListener(new ButtonClickListener("ZANGER"));
        btn_hope = (Button) layoutView.findViewById(R.id.hope);
        btn_hope.setOnClickListener(new ButtonClickListener("ZHOPE"));
        btn_fear = (Button) layoutView.findViewById(R.id.fear);
        btn_fear.setOnClickListener(new ButtonClickListener("ZFEAR"));
        btn_silly = (Button) layoutView.findViewById(R.id.silly);
        btn_silly.setOnClickListener(new ButtonClickListener("ZSILLY"));

        // The adapter starts with no cursor and takes the mood as it stands at this point. The
        // cached cursor or fillListIdeas supplies rows below.
        mRecyclerViewAdapter = new GetIdeasWordsPhrasesAdapter(getActivity(), null, mood);
        wordsPhrasesRecyclerView.setAdapter(mRecyclerViewAdapter);

        // On restore the saved mood and button id replace the defaults before the list is loaded,
        // so the query uses the saved mood.
        if (savedInstanceState != null) {
            mood = savedInstanceState.getString(STATE_MOOD_VALUE);
            button_id = savedInstanceState.getInt(STATE_MOOD_BUTTON_ID);
        }

        // If the fragment instance outlived its view, the cached cursor is reattached without
        // querying. Otherwise a fresh query runs, and it scrolls to a random row only on a first
        // creation, not after a restore.
        if (currentCursor != null) {
            mRecyclerViewAdapter.swapCursor(currentCursor);
        }
        else {
            fillListIdeas(currentViewType, savedInstanceState == null);
        }
        // The views are newly inflated, so only the saved button needs activating and nothing has
        // to be cleared.
        setButtonActive(button_id);

        return layoutView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host activity does not implement the listener.
            mListener = (OnWordsPhrasesInteractionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Row taps check this for null, so taps after detach are dropped instead of reaching an
        // old activity.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // The cursor is closed only here, at the end of the fragment's life, since onDestroyView
        // keeps it for reuse.
        if (currentCursor != null && !currentCursor.isClosed()) {
            currentCursor.close();
            currentCursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The cursor returned by swapCursor is not closed here. currentCursor still refers to it,
        // so a recreated view can show it again.
        mRecyclerViewAdapter.swapCursor(null);
        mRecyclerViewAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are needed: mood drives the query and button_id the highlight.
        outState.putString(STATE_MOOD_VALUE, mood);
        outState.putInt(STATE_MOOD_BUTTON_ID, button_id);
        super.onSaveInstanceState(outState);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnWordsPhrasesInteractionListener {
        /**
         * title is the text of the tapped row and typeOfFragment is the fragment's
         * currentViewType.
         */
        void addWordPhrase(String title, int typeOfFragment);
    }

    /**
     * Holds one row's TextView and turns a tap on the whole row into a listener call.
     */
    private class WordsPhrasesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView textView;
        /**
         * Cursor row this holder shows, set in onBindViewHolder.
         */
        protected int position;

        public WordsPhrasesViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // The listener gets the displayed text, not a database id.
                mListener.addWordPhrase(textView.getText().toString(), currentViewType);
            }
        }
    }

    /**
     * Each instance carries the mood column name for the one button it is attached to.
     */
    public class ButtonClickListener implements View.OnClickListener {
        String btnMood;
        public ButtonClickListener(String moodBtn) {
            btnMood = moodBtn;
        }

        @Override
        public void onClick(View v) {
            // Must run before button_id is updated, because buttonOff clears the button named by
            // the old id.
            GetIdeasWordsPhrasesFragment.this.buttonOff();
            switch (v.getId())
            {
                case R.id.love:
                    GetIdeasWordsPhrasesFragment.this.btn_love.setActivated(true);
                    break;
                case R.id.hate:
                    GetIdeasWordsPhrasesFragment.this.btn_hate.setActivated(true);
                    break;
                case R.id.happy:
                    GetIdeasWordsPhrasesFragment.this.btn_happy.setActivated(true);
                    break;
                case R.id.sad:
                    GetIdeasWordsPhrasesFragment.this.btn_sad.setActivated(true);
                    break;
                case R.id.desire:
                    GetIdeasWordsPhrasesFragment.this.btn_desire.setActivated(true);
                    break;
                case R.id.anger:
                    GetIdeasWordsPhrasesFragment.this.btn_anger.setActivated(true);
                    break;
                case R.id.hope:
                    GetIdeasWordsPhrasesFragment.this.btn_hope.setActivated(true);
                    break;
                case R.id.fear:
                    GetIdeasWordsPhrasesFragment.this.btn_fear.setActivated(true);
                    break;
                case R.id.silly:
                    GetIdeasWordsPhrasesFragment.this.btn_silly.setActivated(true);
                    break;
                default:
                    break;
            }
            // Example: with desire active, tapping hate clears desire, activates hate, sets
            // button_id to R.id.hate and mood to "ZHATE", then requeries and scrolls to a random
            // row.
            button_id = v.getId();
            GetIdeasWordsPhrasesFragment.this.mood = btnMood;
            fillListIdeas(currentViewType, true);
        }
    }

    /**
     * Binds rows from a cursor whose text lives in the column named by selectedMood.
     */
    private class GetIdeasWordsPhrasesAdapter extends CursorRecyclerViewAdapter<WordsPhrasesViewHolder> {
        private String selectedMood;
        /**
         * Index of the mood column in the current cursor, with -1 meaning not yet looked up. It is
         * looked up once on the first bind, since every row of one cursor shares the same columns.
         */
        private int columnIndex = -1;

        public GetIdeasWordsPhrasesAdapter(Context context, Cursor cursor, String mood) {
            super(context, cursor);
            selectedMood = mood;
        }

        @Override
        public void onBindViewHolder(WordsPhrasesViewHolder holder, Cursor cursor) {
            if (columnIndex == -1) {
                // getColumnIndex gives -1 if the cursor has no column by that name.
                columnIndex = cursor.getColumnIndex(this.selectedMood);
            }
            // Each bind moves the cursor to the row being shown, so getPosition here is that row's
            // index.
            holder.position = cursor.getPosition();
            holder.textView.setText(cursor.getString(columnIndex));
        }

        @Override
        public WordsPhrasesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ideasrow, parent, false);
            return new WordsPhrasesViewHolder(view);
        }

        public Cursor swapCursorAndMood(Cursor cursor, String mood) {
            selectedMood = mood;
            // The mood and cached index are reset together, so the next bind looks up the new
            // mood's column in the new cursor. The previous cursor is returned for the caller to
            // close.
            columnIndex = -1;

            return swapCursor(cursor);
        }
    }

    /**
     * Activates the button whose id matches; any other id leaves every button unchanged.
     */
    private void setButtonActive(int buttonId) {
        switch (buttonId) {
            case (R.id.love):
                GetIdeasWordsPhrasesFragment.this.btn_love.setActivated(true);
                break;
            case (R.id.hate):
                GetIdeasWordsPhrasesFragment.this.btn_hate.setActivated(true);
                break;
            case (R.id.happy):
                GetIdeasWordsPhrasesFragment.this.btn_happy.setActivated(true);
                break;
            case (R.id.sad):
                GetIdeasWordsPhrasesFragment.this.btn_sad.setActivated(true);
                break;
            case (R.id.desire):
                GetIdeasWordsPhrasesFragment.this.btn_desire.setActivated(true);
                break;
            case (R.id.anger):
                GetIdeasWordsPhrasesFragment.this.btn_anger.setActivated(true);
                break;
            case (R.id.hope):
                GetIdeasWordsPhrasesFragment.this.btn_hope.setActivated(true);
                break;
            case (R.id.fear):
                GetIdeasWordsPhrasesFragment.this.btn_fear.setActivated(true);
                break;
            case (R.id.silly):
                GetIdeasWordsPhrasesFragment.this.btn_silly.setActivated(true);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the table from viewType, queries it for the current mood, and hands the cursor to the
     * adapter. The previous cursor is closed, and the list optionally jumps to a random row.
     */
    private void fillListIdeas(int viewType, boolean scrollToRandom) {
        Cursor ideasCursor = null;
        switch (viewType) {
            case(VIEW_TYPE_WORDS):
                ideasCursor = fetchWord(mood);
                break;
            case(VIEW_TYPE_PHRASES):
                ideasCursor = fetchPhrase(mood);
                break;
            default:
                break;
        }
        // Stored before the swap so onCreateView can reattach the same cursor later.
        currentCursor = ideasCursor;
        if (mRecyclerViewAdapter == null) {
            mRecyclerViewAdapter = new GetIdeasWordsPhrasesAdapter(getActivity(), ideasCursor, mood);
        }
        else {
            Cursor prevCursor = mRecyclerViewAdapter.swapCursorAndMood(currentCursor, mood);
            // The old cursor is closed once the adapter no longer uses it, so each reload leaves
            // only one open cursor.
            if (prevCursor != null && !prevCursor.isClosed()) {
                prevCursor.close();
            }
        }
        // Math.random() is in [0, 1), so the position is 0 to count-1. Example: 40 rows and 0.63
        // give (int) 25.2 = 25. Zero rows give position 0.
        if (scrollToRandom) {
            // Scroll to a random word/phrase
            wordsPhrasesRecyclerView.getLayoutManager().scrollToPosition((int) (Math.random() * ideasCursor.getCount()));
        }
    }

    /**
     * Selects _id and the mood column from ZWORDS, keeping rows whose value in that column is not
     * the empty string. mood is joined straight into the column list and selection, so it must be
     * a column name. No order is given, so rows come in the database's order.
     */
    public Cursor fetchWord(String mood) throws SQLException {
        return SWPDBUpdateHelper.getInstance().getDatabase().query(false, "ZWORDS", new String[]{
                        "_id", mood}, mood + "!=''", null,
                null, null, null, null);
    }

    public Cursor fetchPhrase(String mood) throws SQLException {
        // Same query as fetchWord, but against ZPHRASES.
        return SWPDBUpdateHelper.getInstance().getDatabase().query(false, "ZPHRASES", new String[]{
                        "_id", mood}, mood + "!=''", null,
                null, null, null, null);
    }


    /**
     * Deactivates only the button named by the current button_id, on the rule that at most one
     * button is active at a time.
     */
    public void buttonOff() {
        switch (button_id)
        {
            case R.id.love:
                GetIdeasWordsPhrasesFragment.this.btn_love.setActivated(false);
                break;
            case R.id.hate:
                GetIdeasWordsPhrasesFragment.this.btn_hate.setActivated(false);
                break;
            case R.id.happy:
                GetIdeasWordsPhrasesFragment.this.btn_happy.setActivated(false);
                break;
            case R.id.sad:
                GetIdeasWordsPhrasesFragment.this.btn_sad.setActivated(false);
                break;
            case R.id.desire:
                GetIdeasWordsPhrasesFragment.this.btn_desire.setActivated(false);
                break;
            case R.id.anger:
                GetIdeasWordsPhrasesFragment.this.btn_anger.setActivated(false);
                break;
            case R.id.hope:
                GetIdeasWordsPhrasesFragment.this.btn_hope.setActivated(false);
                break;
            case R.id.fear:
                GetIdeasWordsPhrasesFragment.this.btn_fear.setActivated(false);
                break;
            case R.id.silly:
                GetIdeasWordsPhrasesFragment.this.btn_silly.setActivated(false);
                break;
            default:
                break;
        }
    }
}
