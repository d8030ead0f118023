/*
 * Each test opens the Tutorial song's NewSong screen in openTheSong and reaches GetIdeas or
 * MyIdeas through its buttons. tab picks a pager page and returns that page's fragment view, and
 * search and answered submit a query and then wait until the progress view is gone. word finds a
 * text view by its text, and stored reloads the song from the database after clearing the session,
 * so every check reads what was actually saved.
 */
package com.norrorio.swpad.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.Screens;
import com.norrorio.swpad.StandIns;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.models.GlobalConfig;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Get Ideas and My Ideas from the song screen's buttons, against the word services stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class IdeasTest {
    /**
     * Loaded anew for every test; stored reloads it by its id.
     */
    private UserSong song;
    private NewSong songScreen;
    /**
     * Null until tab opens GetIdeas, or until a test builds it itself.
     */
    private GetIdeas ideas;

    @Before
    public void openTheSong() throws Exception {
        StandIns.start();
        // unique() expects exactly one song named Tutorial.
        song = SWPApplication.getDaoSession().getUserSongDao().queryBuilder().where(UserSongDao.Properties.SongName.eq("Tutorial")).unique();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewSong.class);
        intent.putExtra("Title", song.getSongName());
        // songIndex carries the song's database id.
        intent.putExtra("songIndex", song.getId());
        songScreen = Robolectric.buildActivity(NewSong.class, intent).setup().get();
    }

    @Test
    public void wordsAndPhrasesOfTheChosenMoodAreSavedOnce() {
        View words = tab(0);
        // Desire is the mood chosen when the page first shows.
        assertTrue(words.findViewById(R.id.desire).isActivated());
        words.findViewById(R.id.love).performClick();
        assertTrue(words.findViewById(R.id.love).isActivated());
        assertFalse(words.findViewById(R.id.desire).isActivated());
        String screen = Screens.texts(words);
        // endsWith checks the last texts on the page, the words listed for the love mood.
        assertTrue(screen, screen.endsWith("Silly\nheart\nembrace\nforever\nsweetheart\ndevotion\n"));

        word(words, "embrace").performClick();
        assertEquals("Word \"embrace\" added to My Ideas", ShadowToast.getTextOfLatestToast());
        word(words, "embrace").performClick();
        // A second tap on the same word is refused, so it is saved once.
        assertEquals("Word is already saved in my ideas", ShadowToast.getTextOfLatestToast());
        word(tab(1), "I need your touch").performClick();
        assertEquals("Phrase \"I need your touch\" added to My Ideas", ShadowToast.getTextOfLatestToast());
        // Words and phrases are stored as JSON arrays of strings.
        assertEquals("[\"embrace\"]", stored().getWordsData());
        assertEquals("[\"I need your touch\"]", stored().getPhrasesData());
    }

    @Test
    public void rhymesAreListedBySyllablesAndOneIsSavedUnderTheSearchedWord() throws Exception {
        View rhymes = tab(2);
        String screen = search(rhymes, "day");
        // Rhymes are grouped under syllable headings; words after the first in a group show with a
        // leading ", ", which the pattern allows.
        assertTrue(screen, screen.matches("day\nWords that rhyme with day\n  1 syllables\nplay\n, stay\n(, \\w+\n|\\w+\n)*"
                + "  2 syllables\naway\n(?s).*  3 syllables\n.*"));

        word(rhymes, "stay").performClick();
        assertEquals("stay added to MyIdeas", ShadowToast.getTextOfLatestToast());
        // The chosen rhyme is stored under the word that was searched.
        assertEquals("[{\"word\":\"day\",\"rhymes\":[\"stay\"]}]", stored().getRhymesData());
    }

    @Test
    public void dictionaryDefinesLooksUpASynonymOrAntonymAndAddsTheWord() throws Exception {
        View dictionary = tab(3);
        dictionary.findViewById(R.id.btn_thesaurus).performClick();
        // Thesaurus with an empty query only shows this toast.
        assertEquals("Enter a valid keyword", ShadowToast.getTextOfLatestToast());
        String screen = search(dictionary, "love");
        assertTrue(screen, screen.startsWith("love\nThesaurus\nAdd Word\n [ love  ] \n"
                + "noun\na strong positive emotion of regard and affection\n\n[from WordNet 3.1, Princeton University]\n"));
        assertTrue(screen, screen.contains("verb\nhave a great affection or liking for\n"));

        dictionary.findViewById(R.id.btn_thesaurus).performClick();
        // Thesaurus looks up the word already in the search box, "love".
        screen = answered(dictionary);
        assertTrue(screen, screen.matches("(?s).* \\[ love  \\] \n Synonyms:  \npassion,  \nbeloved,  \n.*\n Antonyms:  \nhate\n"));

        // Tapping an antonym looks that word up in turn.
        word(dictionary, "hate").performClick();
        screen = answered(dictionary);
        assertTrue(screen, screen.startsWith("hate\nThesaurus\nAdd Word\n [ hate  ] \nnoun\nthe emotion of intense dislike"));
        // Add Word adds the word now shown, "hate", not the first search.
        dictionary.findViewById(R.id.btnadd_dic).performClick();
        assertEquals("Word \"hate\" added to My Ideas", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"hate\"]", stored().getWordsData());
    }

    @Test
    public void myIdeasListsCopiesAddsAndDeletesTheSongsIdeas() {
        songScreen.findViewById(R.id.my_ideas).performClick();
        assertEquals("you currently have no saved ideas.", ShadowToast.getTextOfLatestToast());
        song.setWordsData("[\"heart\"]");
        song.setPhrasesData("[\"keep the faith\"]");
        song.setRhymesData("[{\"word\":\"day\",\"rhymes\":[\"play\",\"stay\"]}]");
        // Ideas are written straight to the database before My Ideas opens, so the screen must
        // read them from there.
        SWPApplication.getDaoSession().getUserSongDao().update(song);

        MyIdeas myIdeas = tap(R.id.my_ideas, MyIdeas.class);
        ExpandableListView list = (ExpandableListView) myIdeas.findViewById(R.id.my_ideas_list);
        assertEquals("Words\nheart\nPhrases\nkeep the faith\nRhymes\nday\nplay\nstay\n", Screens.texts(list));
        View stay = word(list, "stay");
        // The position comes from the tapped view; the id is not used by this check.
        list.performItemClick(stay, list.getPositionForView(stay), 0);
        assertEquals("\"stay\" copied to clipboard", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) myIdeas.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("stay", clipboard.getPrimaryClip().getItemAt(0).getText());

        // Edit mode adds "Add new" rows and gives each row a button, which button finds by its id.
        myIdeas.onOptionsItemSelected(new RoboMenuItem(R.id.my_ideas_menu_action_edit));
        button(list, "Add new word").performClick();
        Screens.enter(Screens.dialog(myIdeas, "WORD"), "moon");
        button(list, "Add new phrase").performClick();
        Screens.enter(Screens.dialog(myIdeas, "PHRASE"), "keep the faith");
        assertEquals("Phrase already added", ShadowToast.getTextOfLatestToast());
        button(list, "heart").performClick();
        // Deletes "heart" and the "play" rhyme, leaving only the rows checked below.
        button(list, "play").performClick();
        assertEquals("Words\nAdd new word\nmoon\nPhrases\nAdd new phrase\nkeep the faith\nRhymes\nday\nstay\n", Screens.texts(list));
        assertEquals("[\"moon\"]", stored().getWordsData());
        assertEquals("[\"keep the faith\"]", stored().getPhrasesData());
        assertEquals("[{\"word\":\"day\",\"rhymes\":[\"stay\"]}]", stored().getRhymesData());
    }

    @Test
    public void aPageRebuiltKeepsItsChosenMoodAndColumn() {
        tab(0).findViewById(R.id.fear).performClick();
        // Moving three pages away lets the pager drop page 0, so returning rebuilds it and the
        // chosen mood must survive.
        tab(3);
        View words = tab(0);
        assertTrue(words.findViewById(R.id.fear).isActivated());
        assertFalse(words.findViewById(R.id.desire).isActivated());
        String screen = Screens.texts(words);
        assertTrue(screen, screen.endsWith("Silly\nshadow\ntremble\ndarkness\nhaunted\nalone\n"));
        screen = Screens.texts(tab(1));
        // The phrases page follows the same chosen mood.
        assertTrue(screen, screen.endsWith("Silly\nI want you near\none more night with you\nI need your touch\n"));
    }

    @Test
    public void anIdeaSavedOnceIsRefusedFromAnyTab() throws Exception {
        word(tab(0), "crave").performClick();
        View dictionary = tab(3);
        ((SearchView) dictionary.findViewById(R.id.dict_search_view)).setQuery("crave", false);
        dictionary.findViewById(R.id.btnadd_dic).performClick();
        assertEquals("Word \"crave\" is already saved in my ideas", ShadowToast.getTextOfLatestToast());

        View rhymes = tab(2);
        search(rhymes, "day");
        word(rhymes, "stay").performClick();
        search(rhymes, "way");
        word(rhymes, "stay").performClick();
        // The same rhyme word under another searched word is refused as well.
        assertEquals("Word is already saved in my ideas", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"crave\"]", stored().getWordsData());
        assertEquals("[{\"word\":\"day\",\"rhymes\":[\"stay\"]}]", stored().getRhymesData());
    }

    @Test
    public void anUnknownWordShowsNoResultAndAnUnreachableDictionaryIsReported() throws Exception {
        // An unknown word shows only the search box's text on both pages.
        assertEquals("qzxv\n", search(tab(2), "qzxv"));
        View dictionary = tab(3);
        assertEquals("qzxv\nThesaurus\nAdd Word\n [ qzxv  ] \n", search(dictionary, "qzxv"));

        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Binding port 0 and closing the socket yields a port nothing listens on, so the
        // connection is refused.
        GlobalConfig.updatePrefString(GlobalConfig.DICTIONARY_SERVER_ADDRESS, "http://127.0.0.1:" + closed.getLocalPort() + "/v4");
        dictionary.findViewById(R.id.btn_thesaurus).performClick();
        answered(dictionary);
        assertEquals("Unable to look up \"qzxv\". Please check your internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchesAnsweredAfterTheScreenIsLeftEndQuietly() throws Exception {
        songScreen.findViewById(R.id.ideas).performClick();
        // Built from the button's own intent and kept in ideas, so tab uses this instance.
        ActivityController<GetIdeas> controller = Robolectric.buildActivity(GetIdeas.class, shadowOf(songScreen).getNextStartedActivity()).setup();
        ideas = controller.get();
        View rhymes = tab(2);
        View dictionary = tab(3);
        ((SearchView) ((ViewGroup) rhymes).getChildAt(0)).setQuery("day", true);
        ((SearchView) ((ViewGroup) dictionary).getChildAt(0)).setQuery("love", true);
        // Stopped while both lookups are still pending.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The wait ends when both task fragments are gone, so both answers have been handled.
        Screens.await("both answers", () -> ideas.getSupportFragmentManager().findFragmentByTag("rhymes_task_tag") == null
                && ideas.getSupportFragmentManager().findFragmentByTag("dict_task_tag") == null);
        // The spinner is hidden even though the screen was stopped.
        assertEquals(View.GONE, ideas.findViewById(R.id.progress_view).getVisibility());
    }

    /** Taps a button of the song screen and starts the screen it opens. */
    private <T extends Activity> T tap(int button, Class<T> screen) {
        songScreen.findViewById(button).performClick();
        Intent intent = shadowOf(songScreen).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens Get Ideas from the song screen once; shows the page at once (no frames drive the slide here). */
    private View tab(int position) {
        if (ideas == null) {
            ideas = tap(R.id.ideas, GetIdeas.class);
        }
        ViewPager pager = (ViewPager) ideas.findViewById(R.id.viewPager);
        // false skips the smooth scroll, so the page is current at once.
        pager.setCurrentItem(position, false);
        Screens.idle();
        // For a page already added, instantiateItem returns the fragment the pager holds.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** Submits the text in the page's search view, its first view. */
    private String search(View page, String text) throws InterruptedException {
        ((SearchView) ((ViewGroup) page).getChildAt(0)).setQuery(text, true);
        return answered(page);
    }

    /**
     * The page's texts once the service's answer is handled: the services answer on other threads
     * and the spinner shows until then.
     */
    private String answered(View page) throws InterruptedException {
        View spinner = ideas.findViewById(R.id.progress_view);
        Screens.idle();
        // Polls every 20 ms for up to 30 s while the spinner shows.
        for (long end = System.currentTimeMillis() + 30000; spinner.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screens.idle();
        }
        // Fails here if the spinner still shows after the deadline.
        assertEquals(View.GONE, spinner.getVisibility());
        return Screens.texts(page);
    }

    /** The text view showing the word, whatever separator it shows with it. */
    private static View word(View view, String word) {
        // Commas and spaces are stripped, so ", stay" matches "stay".
        if (view instanceof TextView && ((TextView) view).getText().toString().replace(",", "").trim().equals(word)) {
            return view;
        }
        // Depth first, returning the first match in child order, or null when none matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = word(((ViewGroup) view).getChildAt(i), word);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The add or delete button of a My Ideas row. */
    private static View button(ExpandableListView list, String row) {
        Screens.idle();
        // The button sits in the same parent as the row's text.
        return ((View) word(list, row).getParent()).findViewById(R.id.delete_word_image);
    }

    private UserSong stored() {
        // Clearing the session's cache makes load read the row again rather than return the cached
        // object.
        SWPApplication.getDaoSession().clear();
        return SWPApplication.getDaoSession().getUserSongDao().load(song.getId());
    }
}
