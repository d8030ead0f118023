/*
 * Presents a four-tab screen of idea tools for one stored song and keeps that song's saved words,
 * phrases and rhymes in step with the database. On creation it loads the song by id and gets its
 * lists either by decoding the song's JSON columns or from the saved-instance bundle. The tab
 * fragments call back into the activity to add items, which are checked for duplicates, appended
 * in memory and written back through saveIdeas. Lookups run in headless task fragments found by
 * tag. Their start and finish callbacks toggle a touch-blocking spinner, and their results reach
 * the tabs through local broadcasts.
 */
package com.norrorio.swpad.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.fragments.DictionaryWorkerFragment;
import com.norrorio.swpad.fragments.GetIdeasDictionaryFragment;
import com.norrorio.swpad.fragments.GetIdeasRhymesFragment;
import com.norrorio.swpad.fragments.GetIdeasWordsPhrasesFragment;
import com.norrorio.swpad.fragments.RhymesTaskFragment;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.models.TwoStringModel;
import com.norrorio.swpad.support.Rhymes;
import com.norrorio.swpad.support.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Serves as the listener for the tab fragments and both task fragments, so the shared lists below
 * are reached through these callbacks.
 */
public class GetIdeas extends AppCompatActivity implements DictionaryWorkerFragment.OnDictionaryWorkerResponseListener,
        GetIdeasDictionaryFragment.OnDictionaryFragmentInteractionListener,
        GetIdeasRhymesFragment.OnRhymesFragmentInteractionListener, GetIdeasWordsPhrasesFragment.OnWordsPhrasesInteractionListener, RhymesTaskFragment.OnRhymesTaskListener {

    /**
     * Database row being edited; its words, phrases and rhymes columns hold JSON arrays that are
     * rewritten on each successful add.
     */
    private UserSong song;

    /**
     * Primary key of song, taken from the "songIndex" intent extra (0 when absent) or from the
     * saved state.
     */
    private long songIndex;
    /**
     * In-memory lists of the song's saved words and phrases; adds check contains() first, so
     * entries stay unique within each list.
     */
    private ArrayList<String> mWordsList;
    private ArrayList<String> mPhrasesList;
    /**
     * One Rhymes group per searched word, each holding the rhymes picked for it; the whole array
     * is serialized into the rhymes column.
     */
    private ArrayList<Rhymes> mRhymesArray;
    private View loadingSpinnerView;

    /**
     * Private codes passed to saveIdeas to choose which column to rewrite, separate from the
     * fragment's VIEW_TYPE constants.
     */
    private static final int LIST_TYPE_WORDS = 1001;
    private static final int LIST_TYPE_PHRASES = 1002;
    private static final int LIST_TYPE_RHYMES = 1003;

    private ViewPager viewPager;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private final static String STATE_RHYMES_LIST = "state_rhymes_list";
    private final static String STATE_ALL_RHYMES_LIST = "state_all_rhymes_list";
    private final static String STATE_WORDS_LIST = "state_words_list";
    private final static String STATE_PHRASES_LIST = "state_phrases_list";
    private final static String STATE_SONG_ID = "state_song_index";
    private final static String STATE_IS_LOADING = "state_is_loading";

    /**
     * Tags for the headless task fragments; a new request removes any fragment already under the
     * same tag, so one of each kind stays attached.
     */
    private final static String TAG_DICTIONARY_TASK_FRAGMENT = "dict_task_tag";
    private final static String TAG_RHYMES_TASK_FRAGMENT = "rhymes_task_tag";

    /**
     * Flattened copy of every rhyme across all groups, used so a rhyme saved under one searched
     * word is rejected as a duplicate under any other.
     */
    private ArrayList<String> allRhymes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.getideas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setTitle("Get Ideas");


        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new GetIdeasPagerAdapter(getSupportFragmentManager()));

        SlidingTabLayout slidingTabView = (SlidingTabLayout) findViewById(R.id.sliding_tab_layout);
        slidingTabView.setViewPager(viewPager);

        this.loadingSpinnerView = findViewById(R.id.progress_view);
        // Swallow touches so the UI underneath the spinner stays inactive
        this.loadingSpinnerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // On recreation the lists and spinner state come from the bundle, so a task that was still
        // running keeps its overlay visible.
        if (savedInstanceState != null) {
            songIndex = savedInstanceState.getLong(STATE_SONG_ID);
            if (savedInstanceState.getBoolean(STATE_IS_LOADING, false)) {
                this.loadingSpinnerView.setVisibility(View.VISIBLE);
            }

            mWordsList = savedInstanceState.getStringArrayList(STATE_WORDS_LIST);
            mPhrasesList = savedInstanceState.getStringArrayList(STATE_PHRASES_LIST);
            allRhymes = savedInstanceState.getStringArrayList(STATE_ALL_RHYMES_LIST);
            mRhymesArray = savedInstanceState.getParcelableArrayList(STATE_RHYMES_LIST);

        } else {
            songIndex = getIntent().getLongExtra("songIndex", 0);
        }

        // Must run before generateLists, which reads the song's columns; uniqueOrThrow throws if
        // no song row has this id, for example when the extra was missing and no row has id 0.
        song = SWPApplication.getDaoSession().getUserSongDao().queryBuilder().where(UserSongDao.Properties.Id.eq(songIndex)).uniqueOrThrow();

        // Lists are decoded from the database only on a fresh start; after recreation the bundle
        // copies set above are used instead.
        if (savedInstanceState == null) {
            generateLists();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no space and receives no touches.
     */
    private void showLoadingSpinner(boolean shouldShow) {
        this.loadingSpinnerView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_get_ideas, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up button closes this screen; the call still falls through to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * An empty string means nothing was selected. Any type other than VIEW_TYPE_WORDS is checked
     * against the phrase list. The check uses equals, so adding "river" twice shows the duplicate
     * toast the second time, while "River" and "river" are both kept.
     */
    @Override
    public void addWordPhrase(String wordPhrase, int type) {

        if ("".equals(wordPhrase)) {
            Toast.makeText(getApplicationContext(), "Please click on any item from list to add", Toast.LENGTH_SHORT).show();
        } else {
            boolean canEnterWord = false;
            String typeName;
            if (type == GetIdeasWordsPhrasesFragment.VIEW_TYPE_WORDS) {
                typeName = "Word";
                if (!mWordsList.contains(wordPhrase)) {
                    canEnterWord = true;
                }

            } else {
                typeName = "Phrase";
                if (!mPhrasesList.contains(wordPhrase)) {
                    canEnterWord = true;
                }
            }

            if (canEnterWord) {
                switch (type) {
                    case GetIdeasWordsPhrasesFragment.VIEW_TYPE_WORDS:
                        mWordsList.add(wordPhrase);
                        saveIdeas(LIST_TYPE_WORDS);
                        break;
                    case GetIdeasWordsPhrasesFragment.VIEW_TYPE_PHRASES:
                        mPhrasesList.add(wordPhrase);
                        saveIdeas(LIST_TYPE_PHRASES);
                        break;
                }
                Toast.makeText(getApplicationContext(), typeName + " \"" + wordPhrase + "\" added to My Ideas", Toast.LENGTH_SHORT).show();
            } else {
                GlobalConfig.showToast(getApplicationContext(), typeName + " is already saved in my ideas", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * A null or empty column gives an empty list. Otherwise Gson decodes a JSON array such as
     * ["a","b"]. The result is copied into a new ArrayList because Arrays.asList has a fixed size,
     * and the later add calls would throw on it.
     */
    private void generateLists() {
        Gson gson = new Gson();

        String wordsString = song.getWordsData();
        if (TextUtils.isEmpty(wordsString)) {
            mWordsList = new ArrayList<>();
        } else {
            mWordsList = new ArrayList<>(Arrays.asList(gson.fromJson(wordsString, String[].class)));
        }

        String phrasesString = song.getPhrasesData();
        if (TextUtils.isEmpty(phrasesString)) {
            mPhrasesList = new ArrayList<>();
        } else {
            mPhrasesList = new ArrayList<>(Arrays.asList(gson.fromJson(phrasesString, String[].class)));
        }

        String rhymesString = song.getRhymesData();
        if (TextUtils.isEmpty(rhymesString)) {
            mRhymesArray = new ArrayList<>();
        } else {
            mRhymesArray = new ArrayList<>(Arrays.asList(gson.fromJson(rhymesString, Rhymes[].class)));
        }

        // allRhymes is rebuilt from the groups rather than stored on its own; groups with a null
        // rhymes list add nothing.
        if (allRhymes == null) {
            allRhymes = new ArrayList<>();
        }
        allRhymes.clear();

        for (Rhymes rhymesObj : mRhymesArray) {
            if (rhymesObj.rhymes != null) {
                allRhymes.addAll(rhymesObj.rhymes);
            }
        }
    }

    /**
     * Linear search by exact word. If no group matches, a new empty group is appended to
     * mRhymesArray, so the next saveIdeas(LIST_TYPE_RHYMES) writes it out even before it holds
     * more than the rhyme being added.
     */
    private Rhymes getMatchingRhymesObj(String word) {
        for (Rhymes rhymesGroup : mRhymesArray) {
            if (rhymesGroup.word.equals(word)) {
                return rhymesGroup;
            }
        }

        Rhymes rhymesGroup = new Rhymes();
        rhymesGroup.word = word;
        rhymesGroup.rhymes = new ArrayList<String>();
        mRhymesArray.add(rhymesGroup);
        return rhymesGroup;
    }

    /**
     * Only one column is re-encoded, but update() writes the whole entity. An unknown type changes
     * no column and still issues the update.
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
        }

        SWPApplication.getDaoSession().getUserSongDao().update(song);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the loaded entity's id, which matches songIndex since the song was queried by it.
        outState.putLong(STATE_SONG_ID, song.getId());
        outState.putStringArrayList(STATE_WORDS_LIST, mWordsList);
        outState.putStringArrayList(STATE_PHRASES_LIST, mPhrasesList);
        outState.putStringArrayList(STATE_ALL_RHYMES_LIST, allRhymes);
        outState.putParcelableArrayList(STATE_RHYMES_LIST, mRhymesArray);
        // Saves whether the spinner is showing, so onCreate can restore the overlay while a task
        // may still be running.
        outState.putBoolean(STATE_IS_LOADING, this.loadingSpinnerView.getVisibility() == View.VISIBLE);


        super.onSaveInstanceState(outState);
    }

    @Override
    public void showMessage(String message) {
        GlobalConfig.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
    }

    @Override
    public void showHideProgress(boolean shouldShowOrNot) {
        showLoadingSpinner(shouldShowOrNot);
    }

    @Override
    public void wordnikLogoTapped() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wordnik.com"));
        startActivity(browserIntent);
    }

    /**
     * Shares mWordsList with the Words tab, so a word added here counts as a duplicate there, and
     * the reverse.
     */
    @Override
    public void addWordToIdeasFromDictionary(String word) {

        boolean canEnterWord = !mWordsList.contains(word);

        if (canEnterWord) {
            mWordsList.add(word);
            saveIdeas(LIST_TYPE_WORDS);
            Toast.makeText(GetIdeas.this, "Word \"" + word + "\" added to My Ideas", Toast.LENGTH_SHORT).show();
        } else {
            GlobalConfig.showToast(GetIdeas.this, "Word \"" + word + "\" is already saved in my ideas", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Removing the old task fragment and adding the new one in a single transaction leaves only
     * the newest request attached under the tag, so results from a superseded request are not
     * delivered here through that fragment.
     */
    @Override
    public void performDictionaryRequest(String searchText, int type) {
        // Start the task fragment that performs the request
        DictionaryWorkerFragment dictionaryWorkerFragment = null;

        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(TAG_DICTIONARY_TASK_FRAGMENT);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // In case the existing Task Fragment is already started, we can
        // remove previous one.
        // This could be the case where old request hasn't yet been
        // completed but we just want the results from current request
        if (existingFragment != null) {
            transaction.remove(existingFragment);
        }

        // Now create the new Task Fragment - with the relevant parameters
        dictionaryWorkerFragment = DictionaryWorkerFragment.newInstance(searchText, type);
        transaction.add(dictionaryWorkerFragment, TAG_DICTIONARY_TASK_FRAGMENT);

        transaction.commit();
    }

    /**
     * searchText picks the group and wordSelected is the rhyme. For example, searching "light" and
     * picking "night" adds "night" to the "light" group and to allRhymes, and a later pick of
     * "night" under "bright" is rejected.
     */
    @Override
    public void addRhyme(String searchText, String wordSelected) {

        boolean canEnterWord = !allRhymes.contains(wordSelected);
        if (canEnterWord) {
            getMatchingRhymesObj(searchText).rhymes.add(wordSelected);
            allRhymes.add(wordSelected);
            saveIdeas(LIST_TYPE_RHYMES);
            Toast.makeText(getApplicationContext(), wordSelected + " added to MyIdeas", Toast.LENGTH_SHORT).show();
        } else {
            GlobalConfig.showToast(getApplicationContext(), "Word is already saved in my ideas", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Follows the same remove-then-add pattern as performDictionaryRequest, under the rhymes tag.
     */
    @Override
    public void performGetRhymesRequest(String searchText) {
        RhymesTaskFragment rhymesFetchTaskFragment = null;

        Fragment existingRhymesFragment = getSupportFragmentManager().findFragmentByTag(TAG_RHYMES_TASK_FRAGMENT);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // In case the existing Task Fragment is already started, we can
        // remove previous one.
        // This could be the case where old request hasn't yet been
        // completed but we just want the results from current request
        if (existingRhymesFragment != null) {
            transaction.remove(existingRhymesFragment);
        }

        // Now create the new Task Fragment - with the relevant parameters
        rhymesFetchTaskFragment = RhymesTaskFragment.newInstance(searchText);
        transaction.add(rhymesFetchTaskFragment, TAG_RHYMES_TASK_FRAGMENT);

        transaction.commit();
    }

    @Override
    public void rhymesFetchTaskCompletedWithResult(ArrayList<TwoStringModel> result) {

        Intent intent = new Intent("com.norrorio.swp.rhymes");
        if (result != null) {
            intent.putParcelableArrayListExtra("RHYMES", result);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void rhymesTaskFinished() {
        showLoadingSpinner(false);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_RHYMES_TASK_FRAGMENT);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void rhymesTaskStarted() {
        showLoadingSpinner(true);
    }


    @Override
    public void dictionaryTaskStarted() {
        showLoadingSpinner(true);
    }

    @Override
    public void dictionaryTaskFinished() {
        showLoadingSpinner(false);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DICTIONARY_TASK_FRAGMENT);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void dictionaryTaskCompletedWithResponse(int reqType, String searchText, ArrayList<TwoStringModel> meaningList, ArrayList<String> thesaurusList) {

        Intent responseIntent = new Intent("com.norrorio.swp.dict");

        responseIntent.putExtra("type", reqType);
        responseIntent.putExtra("search", searchText);

        if (reqType == DictionaryWorkerFragment.REQUEST_TYPE_DEFINITIONS) {
            responseIntent.putParcelableArrayListExtra("response", meaningList);
        } else {
            responseIntent.putStringArrayListExtra("response", thesaurusList);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
    }

    @Override
    public void dictionaryTaskFailedWithError(int reqType, String message) {
        if (!TextUtils.isEmpty(message)) {
            GlobalConfig.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * FragmentStatePagerAdapter may destroy and recreate tab fragments as pages scroll away, so
     * the tabs reach the lists through the activity callbacks.
     */
    private class GetIdeasPagerAdapter extends FragmentStatePagerAdapter {

        public GetIdeasPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            switch (i) {
                case 0:
                    fragment = GetIdeasWordsPhrasesFragment.newInstance(GetIdeasWordsPhrasesFragment.VIEW_TYPE_WORDS);
                    break;
                case 1:
                    fragment = GetIdeasWordsPhrasesFragment.newInstance(GetIdeasWordsPhrasesFragment.VIEW_TYPE_PHRASES);
                    break;
                case 2:
                    fragment = GetIdeasRhymesFragment.newInstance();
                    break;
                case 3:
                    fragment = GetIdeasDictionaryFragment.newInstance();
                    break;
                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = "Words";
                    break;
                case 1:
                    title = "Phrases";
                    break;
                case 2:
                    title = "Rhymes";
                    break;
                case 3:
                    title = "Dictionary";
                    break;
                default:
                    break;
            }
            return title;
        }
    }
}
