/*
 * Lets the user take songs stored under user id "0" and give them to the sync user from
 * GlobalConfig. For each chosen song it moves its recording files into that user's folder and
 * deletes its folder-song rows. The list's first row is an "import all" toggle and the other rows
 * are songs; the activity and every row share mSelectedItemsList and mImportAllSongsBoolean. The
 * selection list survives a configuration change through the non-configuration instance, while
 * only the import-all flag and the finish mode go into the Bundle. When the work is done,
 * finishAction either finishes or restarts Home on a cleared task, depending on the intent extra.
 */
package com.norrorio.swpad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.FolderSongsDao;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.support.SimpleDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SongImportActivity extends AppCompatActivity {

    public static final String EXTRA_FINISH_STATE = "finish_state";
    private static final String STATE_IMPORT_ALL = "import_all";
    private static final String STATE_FINISH_TO_HOME = "finishToHome";
    /**
     * When true, back needs a double press and leaving goes to a fresh Home task instead of plain
     * finish().
     */
    private boolean shouldFinishToHome = false;
    private boolean mImportAllSongsBoolean;
    /**
     * Songs still owned by user "0"; the adapter shows element i at row i + 1.
     */
    private List<UserSong> mAllSongsList;
    /**
     * Songs chosen for import, kept free of duplicates because song rows only add a song that is
     * not already contained.
     */
    private ArrayList<UserSong> mSelectedItemsList;
    private SongImportRecyclerAdapter mAdapter;
    private long lastBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.song_import_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Import Songs");
        RecyclerView importRecyclerView = (RecyclerView) findViewById(R.id.song_import_recycler_view);
        importRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SongImportRecyclerAdapter();
        importRecyclerView.setAdapter(mAdapter);
        importRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // The songs are loaded before onRestoreInstanceState runs, so the rebuild there can copy
        // mAllSongsList.
        shouldFinishToHome = getIntent().getBooleanExtra(EXTRA_FINISH_STATE, false);
        mAllSongsList = SWPApplication.getDaoSession().getUserSongDao().queryBuilder().where(UserSongDao.Properties.UserId.eq("0")).list();
        // On recreation the list is instead set in onRestoreInstanceState, which runs after
        // onCreate.
        if (savedInstanceState == null){
            mSelectedItemsList = new ArrayList<>();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_song_import, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_done:
                doneAction();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_IMPORT_ALL, mImportAllSongsBoolean);
        outState.putBoolean(STATE_FINISH_TO_HOME,shouldFinishToHome);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the live selection to the next instance across a configuration change, so single
        // picks are not lost as they would be with the Bundle alone.
        return mSelectedItemsList;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSelectedItemsList = (ArrayList<UserSong>)getLastCustomNonConfigurationInstance();
        mImportAllSongsBoolean = savedInstanceState.getBoolean(STATE_IMPORT_ALL);
        // After the process was killed nothing is retained; only "import all" survives, in the Bundle.
        if (mSelectedItemsList == null) {
            mSelectedItemsList = mImportAllSongsBoolean ? new ArrayList<>(mAllSongsList) : new ArrayList<UserSong>();
        }
        shouldFinishToHome = savedInstanceState.getBoolean(STATE_FINISH_TO_HOME);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (shouldFinishToHome) {
            // Exit needs a second press within 2000 ms. For example, presses at 10000 and 11500
            // exit, since 12000 > 11500. lastBackPressTime starts at 0, so the first press only
            // shows the toast.
            if (lastBackPressTime + 2000 > System.currentTimeMillis())
                super.onBackPressed();
            else
                Toast.makeText(getBaseContext(), "Press back again to exit!", Toast.LENGTH_SHORT).show();
            // The timestamp is updated on every press, so each press starts a new 2000 ms window.
            lastBackPressTime = System.currentTimeMillis();
        }else {
            super.onBackPressed();
        }
    }
    /**
     * With an empty selection it calls finish() and then still goes through finishAction, so in
     * home mode Home is also started.
     */
    private void doneAction() {
        if (mSelectedItemsList.size() > 0){
            for (UserSong song : mSelectedItemsList){
                List<Recordings> allRecordings = song.getRecordings();
                // The new owner id is set first because the target folder path below is built from
                // song.getUserId().
                song.setUserId(GlobalConfig.getSPSyncUserId());
                SWPApplication.getDaoSession().getUserSongDao().update(song);
                if (GlobalConfig.isExternalStorageReady()) {
                    File baseTargetSongRecordingDirectory = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + song.getUserId() + "/" + song.getId());
                    // The target folder is created first so renameTo has an existing parent
                    // folder.
                    if (!baseTargetSongRecordingDirectory.isDirectory())baseTargetSongRecordingDirectory.mkdirs();
                    // Source files are read from the folder of user 0, the owner every song in
                    // this list was queried under.
                    File baseOldSongRecordingDirectory = new File(Environment.getExternalStorageDirectory(),"Songwriter's_Pad/"+ 0+"/"+song.getId());
                    for (Recordings rec:allRecordings){
                        File originalRecordFile = new File(baseOldSongRecordingDirectory,rec.getFileName());
                        File targetRecordFile = new File(baseTargetSongRecordingDirectory,rec.getFileName());
                        // The recording's owner changes even when its file is missing, and is
                        // saved only while external storage is ready.
                        rec.setUserId(song.getUserId());
                        if (originalRecordFile.exists()){
                            originalRecordFile.renameTo(targetRecordFile);
                        }
                    }
                    SWPApplication.getDaoSession().getRecordingsDao().updateInTx(allRecordings);
                }
                // Removes every FolderSongs row for this song, so the imported song belongs to no
                // folder.
                SWPApplication.getDaoSession().getFolderSongsDao().deleteInTx(SWPApplication.getDaoSession().getFolderSongsDao().queryBuilder().where(FolderSongsDao.Properties.SongId.eq(song.getId())).list());
            }
        }else {
            finish();
        }
        finishAction();

    }
    private void finishAction(){
        if (shouldFinishToHome){
            // NEW_TASK with CLEAR_TASK drops this activity and any others under it and starts Home
            // as the only activity.
            Intent home = new Intent(this,Home.class);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home);
        }else {
            finish();
        }

    }


    /**
     * Row 0 uses the base ViewHolder and toggles all songs; rows 1 to n use SongItemViewHolder for
     * song n - 1. Both read and write the activity's shared selection state directly.
     */
    private class SongImportRecyclerAdapter extends RecyclerView.Adapter<SongImportRecyclerAdapter.ViewHolder> {

        private static final int LIST_ITEM_TYPE_IMPORT_ALL = 0;
        private static final int LIST_ITEM_TYPE_SONGS = 1;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            ViewHolder vh = null;
            // Both row types inflate the same layout; only the import-all row gets its own
            // background color.
            View view = inflater.inflate(R.layout.edit_song_folder_row,viewGroup,false);
            switch (viewType) {
                case LIST_ITEM_TYPE_IMPORT_ALL:
                    view.setBackgroundColor(getResources().getColor(R.color.importAllItemBackground));
                    vh = new ViewHolder(view);
                    break;
                case LIST_ITEM_TYPE_SONGS:
                    vh = new SongItemViewHolder(view);
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // The first row is the "import all" row, so songs are shifted by one
            viewHolder.bindData(position > 0 ? mAllSongsList.get(position-1) : null);
        }

        @Override
        public int getItemViewType(int position) {
            return  position == 0 ?   LIST_ITEM_TYPE_IMPORT_ALL : LIST_ITEM_TYPE_SONGS;
        }

        @Override
        public int getItemCount() {
            // With a null list there is still one row, the import-all toggle.
            int result = (mAllSongsList != null)? mAllSongsList.size():0;
                return result + 1;
        }

        protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            protected TextView txtTitleView;
            protected CheckBox checkBoxView;

            public ViewHolder(View itemView) {
                super(itemView);
                txtTitleView = (TextView) itemView.findViewById(R.id.text1);
                checkBoxView = (CheckBox) itemView.findViewById(R.id.folder_checkbox);
                itemView.setOnClickListener(this);
                checkBoxView.setOnClickListener(this);
            }

            /**
             * The argument is ignored; this row only mirrors the import-all flag.
             */
            public void bindData(Object song){
                txtTitleView.setText("Import all songs");
                checkBoxView.setChecked(mImportAllSongsBoolean);
            }

            @Override
            public void onClick(View v) {
                // Turning the toggle off empties the selection, and turning it on copies every
                // song in. A full refresh then redraws the checkbox on every row.
                if (mImportAllSongsBoolean){
                    mImportAllSongsBoolean = false;
                    mSelectedItemsList.clear();
                }else {
                    mImportAllSongsBoolean = true;
                    mSelectedItemsList.clear();
                    mSelectedItemsList.addAll(mAllSongsList);
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        protected class SongItemViewHolder extends ViewHolder{
            private UserSong mSong;
            public SongItemViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void bindData(Object song) {
                // contains in the line below uses UserSong.equals to decide whether this row is
                // checked.
                mSong = (UserSong) song;
                txtTitleView.setText(mSong.getSongName());
                if (mSelectedItemsList.contains(mSong)){
                    checkBoxView.setChecked(true);
                }else {
                    checkBoxView.setChecked(false);
                }
            }

            @Override
            public void onClick(View v) {
                // A single row refresh is enough unless the import-all flag changes, because then
                // row 0 must be redrawn too.
                boolean reloadThisRow = true;
                if (mSelectedItemsList.contains(mSong)){
                    mSelectedItemsList.remove(mSong);
                    // Unchecking any song while import-all is set clears the flag, so the toggle
                    // row no longer shows as checked.
                    if (mImportAllSongsBoolean){
                        mImportAllSongsBoolean = false;
                        reloadThisRow = false;
                    }
                }else {
                    mSelectedItemsList.add(mSong);
                    // Selecting the last unselected song sets the flag. For example, with 3 songs
                    // and 2 already picked, adding the third gives size 3 == 3, and the data set
                    // is refreshed.
                    if (mSelectedItemsList.size() == mAllSongsList.size()){
                        mImportAllSongsBoolean = true;
                        reloadThisRow = false;
                    }
                }
                if (reloadThisRow){
                    // The song's list index plus one gives its adapter position, because row 0 is
                    // the toggle.
                    mAdapter.notifyItemChanged(mAllSongsList.indexOf(mSong) + 1);
                }else {
                    mAdapter.notifyDataSetChanged();
                }

            }
        }
    }
}
