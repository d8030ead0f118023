/*
 * Shows a song's saved words, phrases and rhymes in a three-group expandable list, and lets the
 * user copy, add and delete them. onCreate loads the song row through the DAO session. getData
 * then parses the row's three JSON fields with Gson into the shared lists, and the inner adapter
 * reads those lists to build its rows. The edit menu item starts an action mode that switches the
 * adapter into an edit layout, where ChildViewHolder clicks add entries through an input dialog or
 * remove them. Each change rewrites the matching JSON field through saveIdeas and stores the song
 * before the adapter redraws.
 */
package com.norrorio.swpad.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.support.GSAlertDialog;
import com.norrorio.swpad.support.Rhymes;

import java.util.ArrayList;
import java.util.Arrays;

public class MyIdeas extends AppCompatActivity implements GSAlertDialog.GSAlertDialogResponseListener, ActionMode.Callback{
    /**
     * Used both as the dialog fragment tag and as the switch key in showInputDialog, so the
     * positive response can tell which list the text belongs to.
     */
    private static final String IDEA_TYPE_WORD = "WORD";
    private static final String IDEA_TYPE_PHRASE = "PHRASE";

    /**
     * These select which JSON field saveIdeas rewrites; they are separate from the group positions
     * 0, 1 and 2 used by the list.
     */
    private static final int LIST_TYPE_WORDS = 1001;
    private static final int LIST_TYPE_PHRASES = 1002;
    private static final int LIST_TYPE_RHYMES = 1003;

    private ExpandableListView myIdeasListView;
    private MyIdeasExpandableListAdapter mAdapter;
    private ArrayList<String> mWordsList, mPhrasesList;
    /**
     * Parsed rhyme groups as stored in the song; this is what gets serialized back, while
     * mRhymesList is a flattened row view built from it by getData.
     */
    private ArrayList<Rhymes> mRhymesArray;
    /**
     * One Rhyme per displayed row of the rhymes group: a header row for each word, followed by one
     * row for each of its rhymes.
     */
    private ArrayList<Rhyme> mRhymesList;
    private UserSong song;
    /**
     * Non-null only while edit mode is active; the adapter and click handlers branch on it to
     * shift indexes past the extra add row.
     */
    private ActionMode mActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_ideas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_ideas_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("My Ideas");

        myIdeasListView = (ExpandableListView) findViewById(R.id.my_ideas_list);

        myIdeasListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Copy only outside edit mode, where child positions index the lists directly with
                // no add row in front.
                if(mActionMode == null) {
                    String selectedText = null;
                    switch (groupPosition) {
                        case 0:
                            selectedText = mWordsList.get(childPosition);
                            break;
                        case 1:
                            selectedText = mPhrasesList.get(childPosition);
                            break;
                        case 2:
                            Rhyme rhyme = mRhymesList.get(childPosition);
                            selectedText = rhyme.getString();
                            break;

                        default:
                            break;
                    }

                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("my idea text", selectedText);
                    clipboardManager.setPrimaryClip(clip);

                    String toastMsg = "\"" + selectedText + "\" copied to clipboard";
                    Toast.makeText(MyIdeas.this, toastMsg, Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false;
            }
        });

        myIdeasListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming every group click stops the groups from collapsing, so all three stay
                // open after getData expands them.
                return true;
            }
        });

        long songIndex = getIntent().getLongExtra("songIndex", -1);
        // uniqueOrThrow throws when no song matches the id, so the caller must pass the id of an
        // existing song in the songIndex extra.
        song = SWPApplication.getDaoSession().getUserSongDao().queryBuilder().where(UserSongDao.Properties.Id.eq(songIndex)).uniqueOrThrow();
        getData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_ideas, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.my_ideas_menu_action_edit:
                // Redraw right after the mode starts so the add rows and delete buttons appear;
                // getChildrenCount reads mActionMode to add one row each to words and phrases.
                mActionMode = startSupportActionMode(this);
                mAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds all three lists from the song, treating a null or empty JSON field as an empty
     * list, then refreshes the existing adapter or creates one on the first call.
     */
    void getData() {
        Gson gson = new Gson();
        String wordsString = song.getWordsData();

        if(!TextUtils.isEmpty(wordsString)) {
            String[] arr = gson.fromJson(wordsString, String[].class);
            mWordsList = new ArrayList<>(Arrays.asList(arr));
        } else {
            mWordsList = new ArrayList<>();
        }

        String phrasesString = song.getPhrasesData();
        if(!TextUtils.isEmpty(phrasesString)) {
            String[] arr = gson.fromJson(phrasesString, String[].class);
            mPhrasesList = new ArrayList<>(Arrays.asList(arr));
        } else {
            mPhrasesList = new ArrayList<>();
        }

        String rhymesString = song.getRhymesData();
        if(!TextUtils.isEmpty(rhymesString)) {
            Rhymes[] arr = gson.fromJson(rhymesString, Rhymes[].class);
            mRhymesArray = new ArrayList<>(Arrays.asList(arr));
        } else {
            mRhymesArray = new ArrayList<>();
        }

        // Flatten each group into a header row with an empty rhyme plus its rhymes; e.g. word
        // "day" with rhymes ["say","way"] becomes three rows, day, say and way, with day in bold.
        ArrayList<Rhyme> rhymesList = new ArrayList<>();

        for(Rhymes rhymes: mRhymesArray) {
            rhymesList.add(new Rhyme(rhymes.word, ""));
            for(String rhyme: rhymes.rhymes) {
                rhymesList.add(new Rhyme(rhymes.word, rhyme));
            }
        }

        mRhymesList = rhymesList;

        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new MyIdeasExpandableListAdapter();
            myIdeasListView.setAdapter(mAdapter);
        }

        myIdeasListView.expandGroup(0);
        myIdeasListView.expandGroup(1);
        myIdeasListView.expandGroup(2);

        myIdeasListView.setChoiceMode(ExpandableListView.CHOICE_MODE_NONE);
    }

    /**
     * The type becomes the fragment tag, which gsAlertDialogResponsePositive reads back to choose
     * the target list; an unknown type shows the input dialog with no title or hint set here.
     */
    private void showInputDialog(String type) {
        GSAlertDialog.GSAlertDialogBuilder builder = new GSAlertDialog.GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_INPUT_OK_CANCEL);
        switch (type) {
            case IDEA_TYPE_PHRASE:
                builder = builder.title("Add Phrase").inputHint("Enter your phrase");
                break;

            case IDEA_TYPE_WORD:
                builder = builder.title("Add Word").inputHint("Enter your word");
                break;

            default:
                break;
        }

        GSAlertDialog dialog = builder.build();
        dialog.show(getFragmentManager(), type);
    }

    /**
     * Serializes only the list chosen by type back into its JSON field and writes the whole song
     * row; an unknown type still updates the row, unchanged.
     */
    private void saveIdeas(int type) {
        Gson gson = new Gson();

        switch (type) {
            case LIST_TYPE_WORDS:
                song.setWordsData(gson.toJson(mWordsList));
                break;

            case LIST_TYPE_PHRASES:
                song.setPhrasesData(gson.toJson(mPhrasesList));
                break;

            case LIST_TYPE_RHYMES:
                song.setRhymesData(gson.toJson(mRhymesArray));
                break;

            default:
                break;
        }

        SWPApplication.getDaoSession().getUserSongDao().update(song);
    }

    @Override
    public void gsAlertDialogResponsePositive(GSAlertDialog dialog, Object result) {
        // result is the text which the user has written in this input scenario
        String enteredText = (String) result;
        // Empty input is ignored. Duplicate checks use exact, case-sensitive string equality, so
        // "Rain" and "rain" are both kept.
        if (!TextUtils.isEmpty(enteredText)) {
            // add text to our list
            if(dialog.getTag().equals(IDEA_TYPE_WORD)) {
                if(!mWordsList.contains(enteredText)) {
                    mWordsList.add(enteredText);
                    saveIdeas(LIST_TYPE_WORDS);
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, "Word already added", Toast.LENGTH_SHORT).show();
                }
            }
            else if(!mPhrasesList.contains(enteredText)) {
                mPhrasesList.add(enteredText);
                saveIdeas(LIST_TYPE_PHRASES);
                mAdapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, "Phrase already added", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void gsAlertDialogResponseNegative(GSAlertDialog dialog) {

    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning true lets the mode start; no menu items are inflated, so the mode only marks
        // the edit state.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clearing the flag and redrawing removes the add rows and delete buttons and restores
        // direct list indexes.
        mActionMode = null;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One row of the flattened rhymes group; an empty rhyme marks the group's header row, which
     * shows the word in bold and cannot be deleted.
     */
    class Rhyme {
        protected String word;
        protected String rhyme;

        protected Rhyme(String word, String rhyme) {
            this.word = word;
            this.rhyme = rhyme;
        }

        public boolean shouldShowInBold() {
            return !TextUtils.isEmpty(word) && TextUtils.isEmpty(rhyme);
        }

        public String getString() {
            // Header rows show the word; every other row shows the rhyme itself.
            return (!TextUtils.isEmpty(word) && TextUtils.isEmpty(rhyme)) ? word : rhyme;
        }

        public boolean isDeletable() {
            return !shouldShowInBold();
        }
    }

    private class MyIdeasExpandableListAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            // Fixed order: 0 is words, 1 is phrases and 2 is rhymes, matching every switch on
            // groupPosition in this file.
            return 3;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 0;

            switch (groupPosition) {
                case 0:
                    // In edit mode one extra leading row holds the add action, so three words give
                    // four children; rhymes get no add row.
                    count = mWordsList.size() + (mActionMode == null ? 0 : 1);
                    break;

                case 1:
                    count = mPhrasesList.size() + (mActionMode == null ? 0 : 1);
                    break;

                case 2:
                    count = mRhymesList.size();
                    break;

                default:
                    break;
            }

            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object child = null;

            switch (groupPosition) {
                case 0:
                    // Same index shift as getChildrenCount: position 0 is the add label and
                    // position n maps to list item n-1.
                    child = (mActionMode != null) ? (childPosition == 0 ? "Add New Word"
                            : mWordsList.get(childPosition - 1))
                            : mWordsList.get(childPosition);
                    break;

                case 1:
                    child = (mActionMode != null) ? (childPosition == 0 ? "Add New Phrase"
                            : mPhrasesList.get(childPosition - 1))
                            : mPhrasesList.get(childPosition);
                    break;

                case 2:
                    child = mRhymesList.get(childPosition);
                    break;

                default:
                    break;
            }

            return child;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // The title view is cached in a keyed tag, so recycled header rows skip the
                // lookup.
                convertView = inflater.inflate(R.layout.my_ideas_header_row, parent, false);
                View txtView = convertView.findViewById(R.id.my_ideas_header_title);
                convertView.setTag(R.id.my_ideas_header_title, txtView);
            }
            TextView txtView = (TextView) convertView.getTag(R.id.my_ideas_header_title);

            switch (groupPosition) {
                case 0:
                    txtView.setText("Words");
                    break;

                case 1:
                    txtView.setText("Phrases");
                    break;

                case 2:
                    txtView.setText("Rhymes");
                    break;

                default:
                    break;
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(MyIdeas.this);
                convertView = inflater.inflate(R.layout.myideasrow, null);
                ChildViewHolder holder = new ChildViewHolder(convertView);
                convertView.setTag(holder);
            }

            ChildViewHolder viewHolder = (ChildViewHolder) convertView.getTag();
            // Positions are stored on the holder at each bind because the button's listener is
            // attached once and must act on whichever row the recycled view currently shows.
            viewHolder.groupPosition = groupPosition;
            viewHolder.childPosition = childPosition;

            // Reset the style, visibility and icon before branching, because a recycled view may
            // still carry bold text, a visible button or the add icon from another row.
            viewHolder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            viewHolder.btnDelete.setVisibility(View.INVISIBLE);
            viewHolder.btnDelete.setImageResource(R.drawable.ic_trash_24dp);

            if(mActionMode != null) {
                switch (groupPosition) {
                    case 0:
                        if (childPosition == 0) {
                            viewHolder.titleView.setText("Add new word");
                            viewHolder.btnDelete.setImageResource(R.drawable.ic_add_24dp);
                        }
                        else {
                            viewHolder.titleView.setText(mWordsList.get(childPosition - 1));
                        }
                        viewHolder.btnDelete.setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        if (childPosition == 0) {
                            viewHolder.titleView.setText("Add new phrase");
                            viewHolder.btnDelete.setImageResource(R.drawable.ic_add_24dp);
                        }
                        else {
                            viewHolder.titleView.setText(mPhrasesList.get(childPosition - 1));
                        }
                        viewHolder.btnDelete.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        // In edit mode rhyme rows show a trash button, while header rows stay bold
                        // with the button hidden.
                        Rhyme rhyme = mRhymesList.get(childPosition);

                        if(rhyme.shouldShowInBold()) {
                            viewHolder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        }

                        if(rhyme.isDeletable()) {
                            viewHolder.btnDelete.setVisibility(View.VISIBLE);
                        }

                        viewHolder.titleView.setText(rhyme.getString());
                        break;

                    default:
                        break;
                }
            }
            else {
                switch (groupPosition) {
                    case 0:
                        viewHolder.titleView.setText(mWordsList.get(childPosition));
                        break;

                    case 1:
                        viewHolder.titleView.setText(mPhrasesList.get(childPosition));
                        break;

                    case 2:
                        Rhyme rhyme = mRhymesList.get(childPosition);

                        if(rhyme.shouldShowInBold()) {
                            viewHolder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        }

                        viewHolder.titleView.setText(rhyme.getString());
                        break;

                    default:
                        break;
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Holds a child row's views and current positions and handles its trailing button. The button
     * is visible only in edit mode, where it acts as add on row 0 of words or phrases and as
     * delete elsewhere.
     */
    private class ChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        protected TextView titleView;
        protected ImageButton btnDelete;
        protected int groupPosition;
        protected int childPosition;

        protected ChildViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            btnDelete = (ImageButton) itemView.findViewById(R.id.delete_word_image);
            btnDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v.equals(btnDelete)) {
                switch (groupPosition) {
                    case 0:
                        if(childPosition == 0) {
                            showInputDialog(IDEA_TYPE_WORD);
                        }
                        else {
                            // Subtract one for the add row at position 0; e.g. child 2 removes
                            // mWordsList item 1.
                            mWordsList.remove(childPosition - 1);
                            saveIdeas(LIST_TYPE_WORDS);
                            mAdapter.notifyDataSetChanged();
                        }
                        break;

                    case 1:
                        if(childPosition == 0) {
                            showInputDialog(IDEA_TYPE_PHRASE);
                        }
                        else {
                            mPhrasesList.remove(childPosition - 1);
                            saveIdeas(LIST_TYPE_PHRASES);
                            mAdapter.notifyDataSetChanged();
                        }
                        break;

                    case 2:
                        Rhyme rhyme = mRhymesList.get(childPosition);
                        // Header rows are skipped. For a rhyme row, the matching word group loses
                        // that rhyme string, then the row object itself is dropped from the
                        // flattened list.
                        if(!rhyme.shouldShowInBold()) {
                            for (Rhymes rhymes : mRhymesArray) {
                                if (rhymes.word.equals(rhyme.word)) {
                                    if(rhymes.rhymes.remove(rhyme.rhyme)) {
                                        // Rhyme does not override equals, so this removes this
                                        // exact object by identity.
                                        mRhymesList.remove(rhyme);
                                        saveIdeas(LIST_TYPE_RHYMES);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
