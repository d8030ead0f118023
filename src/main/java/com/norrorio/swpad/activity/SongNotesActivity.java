/*
 * Shows and edits the notes of one UserSong, loaded by the id in the "songIndex" extra.
 * populateFields copies stored values into the text fields and into startedDate/finishedDate. The
 * two date fields are chosen through a DatePickerFragment whose fragment tag tells onDateSelected
 * which date to set. The done action writes every field back through the DAO, while home finishes
 * without saving. Chosen dates are kept across recreation in the Bundle as epoch milliseconds.
 */
package com.norrorio.swpad.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.support.DatePickerFragment;

import java.util.Calendar;
import java.util.Date;

public class SongNotesActivity extends AppCompatActivity implements DatePickerFragment.DatePickerResponseListener {
    private static final String STATE_STARTED_DATE = "statedDateState";
    private static final String STATE_FINISHED_DATE = "finishedDateState";

    private EditText txtAuthor;
    private EditText txtCoAuthor;
    private EditText txtStartedDate;
    private EditText txtFinishedDate;
    private EditText txtPublisher;
    private EditText txtKey;
    private EditText txtTempo;
    private EditText txtBPM;
    private EditText txtStyle;
    private EditText txtNotes;

    private UserSong song;
    /**
     * Holds the chosen dates apart from the text fields, because the save writes these Date
     * objects and not the displayed text.
     */
    private Date startedDate;
    private Date finishedDate;
    /**
     * Created lazily by formatDate and reused for each call.
     */
    private Calendar calendar;
    /**
     * Fragment tags used to tell the two pickers apart when their result comes back.
     */
    private static final String STARTED_DATE_PICKER = "STARTED";
    private static final String FINISHED_DATE_PICKER = "FINISHED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_notes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.notes_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String title = getIntent().getStringExtra("title");
        // The setup after setTitle runs the same way whether or not a title extra is present.
        if (title != null){
            setTitle(title);
            txtAuthor = (EditText) findViewById(R.id.txt_author);
            txtCoAuthor = (EditText) findViewById(R.id.txt_coAuthor);
            txtStartedDate = (EditText) findViewById(R.id.txt_started);
            txtFinishedDate = (EditText) findViewById(R.id.txt_finished);
            txtPublisher = (EditText) findViewById(R.id.txt_publisher);
            txtKey = (EditText) findViewById(R.id.txt_key);
            txtTempo = (EditText) findViewById(R.id.txt_tempo);
            txtBPM = (EditText) findViewById(R.id._txt_bpm);
            txtStyle = (EditText) findViewById(R.id.txt_style);
            txtNotes = (EditText) findViewById(R.id.txt_notes);
            UserSongDao userSongDao = SWPApplication.getDaoSession().getUserSongDao();
            // Takes the first song with the given id, and the id defaults to 0 when the extra is
            // absent. If nothing matches, get(0) throws IndexOutOfBoundsException.
            song = userSongDao.queryBuilder().where(UserSongDao.Properties.Id.eq(getIntent().getLongExtra("songIndex", 0))).list().get(0);
            populateFields();
            txtStartedDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(STARTED_DATE_PICKER);
                }
            });
            txtFinishedDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(FINISHED_DATE_PICKER);
                }
            });
            findViewById(R.id.btn_date_stated).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(STARTED_DATE_PICKER);
                }
            });
            findViewById(R.id.btn_date_finished).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(FINISHED_DATE_PICKER);
                }
            });
        }else{
            setTitle(title);
            txtAuthor = (EditText) findViewById(R.id.txt_author);
            txtCoAuthor = (EditText) findViewById(R.id.txt_coAuthor);
            txtStartedDate = (EditText) findViewById(R.id.txt_started);
            txtFinishedDate = (EditText) findViewById(R.id.txt_finished);
            txtPublisher = (EditText) findViewById(R.id.txt_publisher);
            txtKey = (EditText) findViewById(R.id.txt_key);
            txtTempo = (EditText) findViewById(R.id.txt_tempo);
            txtBPM = (EditText) findViewById(R.id._txt_bpm);
            txtStyle = (EditText) findViewById(R.id.txt_style);
            txtNotes = (EditText) findViewById(R.id.txt_notes);
            UserSongDao userSongDao = SWPApplication.getDaoSession().getUserSongDao();
            song = userSongDao.queryBuilder().where(UserSongDao.Properties.Id.eq(getIntent().getLongExtra("songIndex", 0))).list().get(0);
            populateFields();
            txtStartedDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(STARTED_DATE_PICKER);
                }
            });
            txtFinishedDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(FINISHED_DATE_PICKER);
                }
            });
            findViewById(R.id.btn_date_stated).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(STARTED_DATE_PICKER);
                }
            });
            findViewById(R.id.btn_date_finished).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(FINISHED_DATE_PICKER);
                }
            });
        }
    }
    private void populateFields(){
        // Empty or null strings are skipped, so those fields keep their layout text.
        if (song != null){
            if (!TextUtils.isEmpty(song.getAuthor())){
                txtAuthor.setText(song.getAuthor());
            }

            if (!TextUtils.isEmpty(song.getCoAuthor())){
                txtCoAuthor.setText(song.getCoAuthor());
            }
            if (song.getStarted() != null){
                // A stored date is also copied into the field, so saving without touching the
                // picker writes the same date back.
                startedDate = song.getStarted();
                txtStartedDate.setText(formatDate(startedDate));
            }

            if (song.getFinished() != null){
                finishedDate = song.getFinished();
                txtFinishedDate.setText(formatDate(finishedDate));
            }
            if (!TextUtils.isEmpty(song.getPublisher())){
                txtPublisher.setText(song.getPublisher());
            }
            if (!TextUtils.isEmpty(song.getKey())){
                txtKey.setText(song.getKey());
            }
            if (!TextUtils.isEmpty(song.getTempo())){
                txtTempo.setText(song.getTempo());
            }
            if (!TextUtils.isEmpty(song.getBpm())){
                txtBPM.setText(song.getBpm());

            }
            if (!TextUtils.isEmpty(song.getStyle())){
                txtStyle.setText(song.getStyle());
            }
            if (!TextUtils.isEmpty(song.getNotes())){
                txtNotes.setText(song.getNotes());
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_song_notes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.notes_done:
                // The fields are saved before finish(), so the update is done while the views
                // still hold the edited text.
                saveEnteredFields();
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dates that were never set are left out, so restore leaves them null.
        if (startedDate != null){
            outState.putLong(STATE_STARTED_DATE, startedDate.getTime());
        }
        if (finishedDate != null){
            outState.putLong(STATE_FINISHED_DATE,finishedDate.getTime());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(STATE_STARTED_DATE)){
            // This runs after onCreate's populateFields, so a date picked before recreation
            // replaces the stored one. The date text fields are not rewritten here.
            startedDate = new Date(savedInstanceState.getLong(STATE_STARTED_DATE));
        }
        if (savedInstanceState.containsKey(STATE_FINISHED_DATE)){
            finishedDate = new Date(savedInstanceState.getLong(STATE_FINISHED_DATE));
        }
    }

    private String formatDate(Date date){
        if (calendar == null){
            calendar = Calendar.getInstance();
        }
        calendar.setTime(date);
        // Calendar.MONTH counts from 0, so January, day 5, gives "1/5/" followed by the year, in
        // month/day/year order.
        int month  = calendar.get(Calendar.MONTH) + 1;
        return month+"/"+calendar.get(Calendar.DATE)+"/"+calendar.get(Calendar.YEAR);
    }

    private void saveEnteredFields(){
        song.setAuthor(txtAuthor.getText().toString());
        song.setCoAuthor(txtCoAuthor.getText().toString());
        // A date that was never set is written as null, and empty text fields are saved as empty
        // strings.
        song.setStarted(startedDate);
        song.setFinished(finishedDate);
        song.setPublisher(txtPublisher.getText().toString());
        song.setKey(txtKey.getText().toString());
        song.setTempo(txtTempo.getText().toString());
        song.setBpm(txtBPM.getText().toString());
        song.setStyle(txtStyle.getText().toString());
        song.setNotes(txtNotes.getText().toString());
        UserSongDao songDao = SWPApplication.getDaoSession().getUserSongDao();
        songDao.update(song);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the author field.
        imm.hideSoftInputFromWindow(txtAuthor.getWindowToken(),0);
    }

    @Override
    public void onDateSelected(DatePickerFragment datePickerFragment, Date returnedDate) {
        // Any tag other than STARTED is taken as the finished-date picker.
        if (datePickerFragment.getTag().equals(STARTED_DATE_PICKER)){
            startedDate = returnedDate;
            txtStartedDate.setText(formatDate(returnedDate));
        }else {
            finishedDate = returnedDate;
            txtFinishedDate.setText(formatDate(returnedDate));
        }
    }

    private void showDatePicker(String whichDate){
        DatePickerFragment fragment = new DatePickerFragment();
        // The tag passed here is what onDateSelected reads back through getTag().
        fragment.show(getFragmentManager(),whichDate);
    }
}
