/*
 * Builds an HTML preview of one stored song on a background AsyncTask and hands it to the host
 * activity through OnPreviewTaskResponseListener. onCreate loads the UserSong by the id passed to
 * newInstance and starts the task; the instance is retained, so onCreate and the task do not run
 * again on configuration changes. doInBackground decodes each song block and turns the bracketed
 * chords that isChordValid accepts into bold superscripts. It then writes the block title and one
 * paragraph or line break per text line, and finally a footer from generateFooterHtmlText. The
 * inline-style flag chooses between a head stylesheet with classes and the same rules written as
 * style attributes on each element.
 */
package com.norrorio.swpad.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.SongBlock;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;

import org.apache.commons.lang.StringEscapeUtils;

import java.net.URLDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment for preparing html text of UserSong preview and responsible for giving a callback when progressing is
 * started, finished...
 */
public class PreviewTaskFragment extends Fragment {

    /**
     * Argument keys for the song id and the inline-style flag, both read back in onCreate.
     */
    private static final String ARG_SONG_INDEX = "song_index";
    private static final String ARG_INLINE_STYLE = "inline_style";
    private long mSongIndex;
    private OnPreviewTaskResponseListener mListener;
    private UserSong mSong;
    private Context applicationContext;
    private boolean mInlineStyle;

    public static PreviewTaskFragment newInstance(long songIndex) {
        return newInstance(songIndex, false);
    }

    public static PreviewTaskFragment newInstance(long songIndex, boolean isInlineStyle) {
        PreviewTaskFragment fragment = new PreviewTaskFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SONG_INDEX, songIndex);
        args.putBoolean(ARG_INLINE_STYLE, isInlineStyle);
        fragment.setArguments(args);
        return fragment;
    }

    public PreviewTaskFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (getArguments() != null) {
            mSongIndex = getArguments().getLong(ARG_SONG_INDEX);
            // greenDAO's uniqueOrThrow throws when no row matches, so the id given to newInstance
            // must exist.
            mSong = SWPApplication.getDaoSession().getUserSongDao()
                    .queryBuilder().where(UserSongDao.Properties.Id.eq(mSongIndex)).uniqueOrThrow();
            mInlineStyle = getArguments().getBoolean(ARG_INLINE_STYLE, false);
            // onAttach has already run by now, so getActivity is set here.
            applicationContext = getActivity().getApplicationContext();
            new PreviewHTMLGeneratorTask().execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnPreviewTaskResponseListener) activity;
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

    /**
     * Both callbacks run on the main thread, from the task's onPreExecute and onPostExecute.
     */
    public interface OnPreviewTaskResponseListener {
        /**
         * This callback is triggers once before executing preview task.
         */
        void previewTaskStarted();

        /**
         * This callback is triggers once right after preview task is completed.
         *
         * @param html html result of prepared songData
         */
        void previewTaskFinished(String html);

    }


    /**
     * Generates the HTML off the main thread. Its three lists are the chord vocabulary that
     * isChordValid matches against, filled and sorted in doInBackground before any check.
     */
    private class PreviewHTMLGeneratorTask extends AsyncTask<Void, Void, String> {
        private ArrayList<String> rootNoteList;
        private ArrayList<String> qualityList;
        private ArrayList<String> slashBassList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mListener != null) {
                mListener.previewTaskStarted();
            }
        }

        /**
         * Returns an empty string when no song is held; otherwise the full document from doctype
         * to closing html tag.
         */
        @Override
        protected String doInBackground(Void... params) {
            if (mSong == null) {
                return "";
            } else {
                rootNoteList = new ArrayList<>(Arrays.asList("C", "C#", "Db", "D", "D#", "Eb", "E", "F", "F#", "Gb", "G",
                        "G#", "Ab", "A", "A#", "Bb", "B", "Cb"));

                qualityList = new ArrayList<>(Arrays.asList("maj", "m", "sus2", "sus4", "5", "7", "7sus4", "m7",
                        "maj7", "dim", "aug", "9/13"));
                slashBassList = new ArrayList<>(Arrays.asList("/C", "/C#", "/Db", "/D", "/D#", "/Eb", "/E", "/F", "/F#",
                        "/Gb", "/G", "/G#", "/Ab", "/A", "/A#", "/Bb", "/B", "/Cb"));
                // Sorting puts the longest strings first, so startsWith matching tries "C#" before
                // "C" and "maj7" before "maj". Without it, "C#m" would lose only "C" and leave
                // "#m", which then fails.
                StringLengthComparator c = new StringLengthComparator();
                Collections.sort(rootNoteList, c);
                Collections.sort(qualityList, c);
                Collections.sort(slashBassList, c);


                StringBuilder htmlStringBuilder = new StringBuilder("");
                htmlStringBuilder.append("<!DOCTYPE html><html><head>");
                // Without inline style, the rules live once in the head stylesheet and elements
                // carry classes. With it, no style block is written.
                if (!mInlineStyle) {
                    htmlStringBuilder.append("<style > \n" +
                                    "p.wrap {\n" +
                                    "    width: 100%;\n" +
                                    "    word-wrap: break-word;\n" +
                                    "}\n" +
                                    "p.wrap.footer  {\n" +
                                    "    margin: 0.5em auto;" +
                                    "}\n" +
                                    "p.wrap.line  {\n" +
                                    "    margin: 0.0em auto;" +
                                    "}\n" +
                                    "h3 {\n" +
                                    "    word-wrap: break-word;\n" +
                                    "}\n" +
                                    "h2 {\n" +
                                    "    word-wrap: break-word;\n" +
                                    "}\n" +
                                    "br.line {\n" +
                                    "    margin: 0.0em auto;" +
                                    "}\n" +
                                    "sup {\n" +
                                    "    font-size: medium;" +
                                    "}\n" +
                                    "</style>");
                }
                htmlStringBuilder.append("</head><body>");

                String songName;
                if (mInlineStyle) {
                    songName = "<h2 style=\"word-wrap: break-word;\">" + mSong.getSongName() + "</h2>";
                } else {
                    songName = "<h2>" + mSong.getSongName() + "</h2>";
                }
                htmlStringBuilder.append(songName);
                // Captures the text after each '[' up to the next ']' or the end of the block; the
                // closing bracket is not needed for a match.
                Pattern regExPattern = Pattern.compile("\\[([^\\]]+)");
                Matcher matcher;


                for (SongBlock block : mSong.getSongBlocks()) {
                    // Block content is stored URL-encoded and Java-escaped, as NewSong's list reads it.
                    String songBlock = "";
                    try {
                        songBlock = URLDecoder.decode(block.getContent(), "UTF-8");
                        songBlock = StringEscapeUtils.unescapeJava(songBlock);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    matcher = regExPattern.matcher(songBlock);
                    List<String> matchList = new ArrayList<>();
                    int matcherPos = -1;
                    // Each search restarts one character past the previous match start, collecting
                    // every bracketed chord in order, duplicates included.
                    while (matcher.find(matcherPos + 1)) {
                        matcherPos = matcher.start();
                        matchList.add(matcher.group(1));
                    }

                    for (String chord : matchList) {
                        if (isChordValid(chord)) {
                            String newChord = "<sup><b>" + chord + "</b></sup>";
                            String oldChord = "[" + chord + "]";
                            // String.replace swaps every occurrence, so a repeated chord is
                            // converted on its first pass and later passes find nothing. "[Am]Hi
                            // [G/B]you" becomes "<sup><b>Am</b></sup>Hi <sup><b>G/B</b></sup>you",
                            // while a rejected chord keeps its brackets.
                            songBlock = songBlock.replace(oldChord, newChord);
                        }
                    }

                    String title;
                    if (mInlineStyle) {
                        title = "<h3 style=\"word-wrap: break-word;\">" + block.getTitle() + "</h3>";
                    } else {
                        title = "<h3>" + block.getTitle() + "</h3>";
                    }
                    htmlStringBuilder.append(title);

                    // Non-blank lines become paragraphs and blank or whitespace-only lines become
                    // breaks. split drops trailing empty strings, so blank lines at the end of a
                    // block produce nothing.
                    String[] lines = songBlock.split("\n");
                    for (String line : lines) {
                        if (mInlineStyle) {
                            htmlStringBuilder.append(line.trim().length() > 0 ? "<p style=\"width: 100%; word-wrap: break-word; margin: 0.0em auto;\">" + line + "</p>" : "<br style=\"margin: 0.0em auto;\"/>");
                        } else {
                            htmlStringBuilder.append(line.trim().length() > 0 ? "<p class='wrap line'>" + line + "</p>" : "<br class='line'/>");
                        }
                    }
                }

                String footerHtmlText = generateFooterHtmlText();
                if (mInlineStyle) {
                    htmlStringBuilder.append("<br/ ><br /><p style=\"width: 100%; word-wrap: break-word;\">" + footerHtmlText + "</p>");
                } else {
                    htmlStringBuilder.append("<br/ ><p class='wrap'>" + footerHtmlText + "</p>");
                }


                htmlStringBuilder.append("</body></html>");
                return htmlStringBuilder.toString();

            }
        }

        /**
         * Runs on the main thread; if no activity is attached at this point, the finished HTML is
         * dropped.
         */
        @Override
        protected void onPostExecute(String html) {
            super.onPostExecute(html);
            if (mListener != null) {
                mListener.previewTaskFinished(html);
            }
        }

        /**
         * Orders longer strings first and breaks length ties with compareTo, giving for example
         * "A#", "Ab", then "A".
         */
        private class StringLengthComparator implements Comparator<String> {
            @Override
            public int compare(String o1, String o2) {
                return o1.length() > o2.length() ? -1 : o1.length() < o2.length() ? 1 : o1.compareTo(o2);
            }
        }


        private String generateFooterHtmlText() {
            StringBuilder footerHtmlBuilder = new StringBuilder("");
            if (mSong != null) {
                if (!TextUtils.isEmpty(mSong.getPublisher())) {
                    if (mInlineStyle) {
                        footerHtmlBuilder.append("<p style=\"width: 100%; word-wrap: break-word; margin: 0.5em auto;\">Publisher: " + mSong.getPublisher() + "</p>");
                    } else {
                        footerHtmlBuilder.append("<p class='wrap footer'>Publisher: " + mSong.getPublisher() + "</p>");
                    }

                }
                if (!TextUtils.isEmpty(mSong.getKey())) {
                    if (mInlineStyle) {
                        footerHtmlBuilder.append("<p style=\"width: 100%; word-wrap: break-word; margin: 0.5em auto;\">Key: " + mSong.getKey() + "</p>");
                    } else {
                        footerHtmlBuilder.append("<p class='wrap footer'>Key: " + mSong.getKey() + "</p>");
                    }
                }
                if (!TextUtils.isEmpty(mSong.getTempo())) {
                    if (mInlineStyle) {
                        footerHtmlBuilder.append("<p style=\"width: 100%; word-wrap: break-word; margin: 0.5em auto;\">Tempo: " + mSong.getTempo() + "</p>");
                    } else {
                        footerHtmlBuilder.append("<p class='wrap footer'>Tempo: " + mSong.getTempo() + "</p>");
                    }
                }

                // The pieces are joined as written. With start year Y, author A and co-author B
                // the text is "Y , A | B"; with no author it is "Y , B"; with no start date and
                // only an author it is ", A".
                String copyrightStr = "";
                if (mSong.getStarted() != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mSong.getStarted());
                    copyrightStr += cal.get(Calendar.YEAR) + " ";
                }
                if (!TextUtils.isEmpty(mSong.getAuthor())) {
                    copyrightStr += ", " + mSong.getAuthor();
                }
                if (!TextUtils.isEmpty(mSong.getCoAuthor())) {
                    copyrightStr += (TextUtils.isEmpty(mSong.getAuthor())) ? ", " : " | ";
                    copyrightStr += mSong.getCoAuthor();
                }
                if (!TextUtils.isEmpty(copyrightStr)) {
                    if (mInlineStyle) {
                        footerHtmlBuilder.append("<p style=\"width: 100%; word-wrap: break-word; margin: 0.5em auto;\">Copyright " + copyrightStr + "</p>");
                    } else {
                        footerHtmlBuilder.append("<p class='wrap footer'>Copyright &copy" + copyrightStr + "</p>");
                    }
                }
            }
            return footerHtmlBuilder.toString();
        }

        /**
         * A root from rootNoteList is required. After it, the chord is valid if nothing remains,
         * if a quality prefix matched, or if the remainder exactly equals a slash bass: "Am",
         * "G/B" and "Dsus4/F#" pass, "H" fails.
         */
        private boolean isChordValid(String s) {
            // Trimming lets " Am " pass, and the caller's replacement still works because it
            // builds the bracketed text from the untrimmed capture.
            s = s.trim();
            if (s.length() == 0) {
                return false;
            } else {
                boolean rootMatched = false;
                for (String rootNote : rootNoteList) {
                    if (s.startsWith(rootNote)) {
                        // replaceFirst takes a regular expression, but these root strings hold no
                        // characters special to it, so exactly the matched prefix is removed.
                        s = s.replaceFirst(rootNote, "");
                        rootMatched = true;
                        break;
                    }
                }
                if (rootMatched) {
                    if (TextUtils.isEmpty(s)) {
                        return true;
                    } else {
                        // The quality is optional: "G/B" has no quality and reaches the slash-bass
                        // check with "/B" left.
                        boolean qualityMatched = false;
                        for (String quality : qualityList) {
                            if (!TextUtils.isEmpty(quality) && s.startsWith(quality)) {
                                s = s.replaceFirst(quality, "");
                                qualityMatched = true;
                                break;
                            }
                        }
                        // Root plus quality with nothing left passes. For example, "Cmaj7" is
                        // emptied by removing "C" and then "maj7", since the sort tries "maj7"
                        // before "maj".
                        if (TextUtils.isEmpty(s)) {
                            return true;
                        } else {
                            boolean slashBassMatched = false;
                            for (String slashBass : slashBassList) {
                                if (!TextUtils.isEmpty(slashBass) && s.equals(slashBass)) {
                                    slashBassMatched = true;
                                    break;
                                }
                            }

                            // With a quality such as "m7" matched, "Dm7/G" passes without its bass
                            // being examined.
                            return qualityMatched || slashBassMatched;
                        }
                    }
                } else {
                    return false;
                }
            }
        }
    }


}
