/*
 * Lets the user rename one song, choose which of their folders hold it, duplicate it and delete
 * it, working directly on DAO session entities. onCreate loads the song by the id passed in the
 * intent, and onResume or onRestoreInstanceState loads the user's folders and the song's stored
 * folder rows. The folder list adapter edits two pending lists as rows are ticked and unticked.
 * Title edits and folder ticks only set flags that reveal the Done menu item, and saveChanges
 * writes both to the database. Deleting goes through a confirmation dialog whose positive answer
 * is handled by gsAlertDialogResponsePositive.
 */
package com.norrorio.swpad.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.primitives.Longs;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.Folder;
import com.norrorio.swpad.dao.FolderDao;
import com.norrorio.swpad.dao.FolderSongs;
import com.norrorio.swpad.dao.FolderSongsDao;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.SongBlock;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.service.SPSyncSongManupulationService;
import com.norrorio.swpad.support.GSAlertDialog;
import com.norrorio.swpad.support.Log;
import com.norrorio.swpad.support.SimpleDividerItemDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own TextWatcher for the title field and as the listener for the delete confirmation
 * dialog.
 */
public class EditSongActivity extends AppCompatActivity implements
        TextWatcher, GSAlertDialog.GSAlertDialogResponseListener {

    /**
     * Bundle keys; the two folder keys hold arrays of folder ids and are written only when the
     * matching list is non-empty.
     */
    private static final String STATE_FOLDER_CONTAINING_SONG = "stateFolderContaining";
    private static final String STATE_DELETE_FOLDER = "stateDeleteFolder";
    private static final String STATE_HAS_CHANGES = "stateHasChanges";
    private static final String STATE_HAS_TITLE_CHANGES = "stateHasTitleChanges";

    /**
     * Fragment tag of the delete dialog, matched in gsAlertDialogResponsePositive to pick the
     * action.
     */
    private static final String ALERT_DELETE_SONG = "delete_song";

    /**
     * Every folder of the song's user, in query order; the adapter shows them one row below the
     * fixed 'All My Songs' row.
     */
    private List<Folder> mFoldersList;
    private FolderListAdapter mAdapter;
    /**
     * Folders currently ticked for the song, unsaved ticks included; saveChanges rebuilds it from
     * the stored rows after writing.
     */
    private ArrayList<Folder> mFoldersContainingSongList;
    /**
     * Folders unticked since the last save, whose stored rows saveChanges must delete; each click
     * puts a folder into one of the two lists and takes it out of the other.
     */
    private ArrayList<Folder> mDeleteFolderList;
    private UserSong mSong;

    private EditText txtSongName;

    /**
     * hasChanges marks unsaved folder ticks and hasTitleChanges an edited title; either one makes
     * the Done item visible.
     */
    private boolean hasChanges, hasTitleChanges;
    /**
     * The song's folder rows as stored in the database; saveChanges compares the pending lists
     * against it and duplication copies it.
     */
    private List<FolderSongs> mAllFolderSongs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_song_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFoldersContainingSongList = new ArrayList<>();
        mDeleteFolderList = new ArrayList<>();

        /* Setup song for which operations are to be performed */
        long songIndex = getIntent().getLongExtra("songIndex", 0);
        String songName = getIntent().getStringExtra("songName");
        setTitle(songName);
        // Looked up by the "songIndex" extra, which defaults to 0 when missing; the window title
        // comes from the "songName" extra, not from this row.
        mSong = SWPApplication.getDaoSession().getUserSongDao().queryBuilder()
                .where(UserSongDao.Properties.Id.eq(songIndex)).unique();

        /* Setup recycler view */
        RecyclerView foldersRecyclerView = (RecyclerView) findViewById(R.id.folders_list_recycler_view);
        foldersRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        foldersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FolderListAdapter();
        foldersRecyclerView.setAdapter(mAdapter);

        txtSongName = (EditText) findViewById(R.id.txt_song_name);
        txtSongName.setText(mSong.getSongName());
        // The listener is added after setText, so filling in the stored name does not count as a
        // title change.
        txtSongName.addTextChangedListener(this);

        findViewById(R.id.btn_duplicate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In lite mode, a user who already has two or more songs gets a toast and no copy
                // is made.
                if (GlobalConfig.isAppInLiteMode()) {

                    List<UserSong> allSongsList = SWPApplication.getDaoSession().getUserSongDao().queryBuilder()
                            .where(UserSongDao.Properties.UserId.eq(mSong.getUserId())).list();
                    if (allSongsList != null && allSongsList.size() >= 2) {
                        Toast.makeText(getApplicationContext(), "Number of songs is limited to 2. Please upgrade to Songwriter Pad Pro.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // For a song named "Demo" the prefix is "Demo Copy ", so the first duplicate
                // becomes "Demo Copy 1".
                String duplicateSongTitle = getUniqueSongName(mSong.getSongName() + " Copy ", mSong.getUserId());

                UserSong duplicateSong = new UserSong();
                duplicateSong.setSongName(duplicateSongTitle);
                duplicateSong.setUserId(mSong.getUserId());
                // Inserted before anything else so that its id, read back with getId, can be set
                // on the copied blocks, recordings and folder rows.
                SWPApplication.getDaoSession().getUserSongDao().insert(duplicateSong);

                List<SongBlock> originalSongBlocks = mSong.getSongBlocks();
                if (originalSongBlocks != null && originalSongBlocks.size() > 0) {
                    ArrayList<SongBlock> duplicateBlocks = new ArrayList<>();
                    SongBlock dupBlock;
                    // Each block keeps its title, content and sort index, so the copy keeps the
                    // original order; all blocks are inserted in one transaction.
                    for (SongBlock block: originalSongBlocks) {
                        dupBlock = new SongBlock();
                        dupBlock.setTitle(block.getTitle());
                        dupBlock.setContent(block.getContent());
                        dupBlock.setSongId(duplicateSong.getId());
                        dupBlock.setSortIndex(block.getSortIndex());

                        duplicateBlocks.add(dupBlock);
                    }

                    SWPApplication.getDaoSession().getSongBlockDao().insertInTx(duplicateBlocks);
                }

                List<Recordings> originalRecordings = mSong.getRecordings();
                // Recordings are copied only when external storage is ready; otherwise the
                // duplicate has no recordings.
                if (GlobalConfig.isExternalStorageReady() && originalRecordings != null && originalRecordings.size() > 0) {
                    ArrayList<Recordings> duplicateRecordingsList = new ArrayList<>();
                    Recordings duplicateRecording;

                    // Recording files are kept in a folder per user id and song id under external
                    // storage, so the copy gets its own folder named after the new song id.
                    File rootDirectory = Environment.getExternalStorageDirectory();
                    /* Create duplicate song's recording directory */
                    File recordingsDirectory = new File(rootDirectory, "Songwriter's_Pad/" + duplicateSong.getUserId() + "/" + duplicateSong.getId());
                    if (!recordingsDirectory.isDirectory()){
                        recordingsDirectory.mkdirs();
                    }

                    for (Recordings recording: originalRecordings) {
                        // The source path is built from the recording's own user and song ids plus
                        // its stored file name.
                        File originalRecordingFile = new File(rootDirectory, "Songwriter's_Pad/" + recording.getUserId() + "/" + recording.getSongId() + "/" + recording.getFileName() );
                        // Each copy gets a fresh timestamped "Take_" name instead of the original
                        // file name.
                        String fileName = "Take_" + GlobalConfig.generateTimeStamp(null) + ".m4a";
                        File duplicateFile = new File(recordingsDirectory, fileName);
                        // A recording whose file is missing is skipped, and a failed copy is
                        // logged and skipped, so only files that were copied get database rows.
                        if (originalRecordingFile.exists()) {

                            try {
                                GlobalConfig.copy(originalRecordingFile, duplicateFile);

                                duplicateRecording = new Recordings();
                                duplicateRecording.setTitle(recording.getTitle());
                                duplicateRecording.setUserId(recording.getUserId());
                                duplicateRecording.setSongId(duplicateSong.getId());
                                duplicateRecording.setFileName(fileName);
                                duplicateRecordingsList.add(duplicateRecording);
                            } catch (IOException e){

                                Log.e("Song_Duplicate", "Failed to copy recoding file for \"" + recording.getTitle() +  "\" with error: " + e.getLocalizedMessage() );
                            }
                        }
                    }

                    if (duplicateRecordingsList.size() > 0) {

                        SWPApplication.getDaoSession().getRecordingsDao().insertInTx(duplicateRecordingsList);
                    }
                }

                // Folder memberships come from the stored rows loaded on resume or restore, so
                // ticks not yet saved are not copied.
                if (mAllFolderSongs != null && mAllFolderSongs.size() > 0) {

                    ArrayList<FolderSongs> duplicateFolderSongList = new ArrayList<>();
                    FolderSongs dupFolderSong;
                    for (FolderSongs folderSongs: mAllFolderSongs) {

                        dupFolderSong = new FolderSongs();
                        dupFolderSong.setUserId(folderSongs.getUserId());
                        dupFolderSong.setFolderId(folderSongs.getFolderId());
                        dupFolderSong.setSongId(duplicateSong.getId());

                        duplicateFolderSongList.add(dupFolderSong);
                    }

                    SWPApplication.getDaoSession().getFolderSongsDao().insertInTx(duplicateFolderSongList);
                }

                GlobalConfig.showToast(getApplicationContext(), "A duplicate song has been created.", Toast.LENGTH_SHORT);
            }
        });

        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only shows the dialog; deletion happens in gsAlertDialogResponsePositive when
                // the user picks Delete, keyed by ALERT_DELETE_SONG.
                GSAlertDialog alertDialog = new GSAlertDialog.GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_MESSAGE_YES_NO)
                        .message("Are you sure want to delete this song and all of its recordings?")
                        .positiveButtonTitle("Delete")
                        .build();
                alertDialog.show(getFragmentManager(), ALERT_DELETE_SONG);
            }
        });
    }

    /**
     * Appends the smallest positive number that gives a name this user does not already have,
     * starting at 1.
     */
    private String getUniqueSongName(String songName, String userId) {

        int suffix = 1;

        // The LIKE prefix filter narrows the candidates to names starting with the prefix; the
        // exact "<prefix>N" test below then decides.
        List<UserSong> songsList = SWPApplication.getDaoSession().getUserSongDao().queryBuilder()
                .where(UserSongDao.Properties.UserId.eq(userId),
                        UserSongDao.Properties.SongName.like(songName + "%"))
                .orderAsc(UserSongDao.Properties.SongName)
                .list();
        // Bumps the suffix while "<prefix>N" is taken. For example, with "Demo Copy 1" and "Demo
        // Copy 2" stored, the result is "Demo Copy 3"; with "Demo Copy 1" to "Demo Copy 10",
        // "Demo Copy 11".
        List<String> names = new ArrayList<>();
        for (UserSong song: songsList ) {
            names.add(song.getSongName());
        }
        while (names.contains(songName + suffix)) {
            suffix++;
        }

        return (songName + suffix);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_edit_song, menu);
        MenuItem doneMenu = menu.findItem(R.id.menu_done);
        // Runs again after each supportInvalidateOptionsMenu, so Done appears once either flag is
        // set and hides after a save clears them.
        doneMenu.setVisible(hasChanges || hasTitleChanges);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                // Up navigation closes the screen without calling saveChanges, so unsaved edits
                // are dropped.
                this.finish();
                break;

            case R.id.menu_done:

                saveChanges();
                break;
        }


        // Both handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onRestoreInstanceState runs before onResume and fills mFoldersList, so this null check
        // keeps a restored screen from adding the stored folders on top of the restored selection,
        // and stops later resumes from reloading.
        if (mFoldersList == null) {

            /* Setup list of folders available  */
            mFoldersList = SWPApplication.getDaoSession().getFolderDao().queryBuilder()
                    .where(FolderDao.Properties.UserId.eq(mSong.getUserId())).list();

            /* Lookup list of folders already containing song and store them in ArrayList */
            mAllFolderSongs = SWPApplication.getDaoSession().getFolderSongsDao().queryBuilder()
                    .where(FolderSongsDao.Properties.SongId.eq(mSong.getId())).list();
            // Seeds the ticked list with the folders that already hold the song.
            for (FolderSongs folderSongs : mAllFolderSongs) {
                mFoldersContainingSongList.add(folderSongs.getFolder());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putBoolean(STATE_HAS_CHANGES, hasChanges);
        outState.putBoolean(STATE_HAS_TITLE_CHANGES, hasTitleChanges);

        // Only ids are saved; onRestoreInstanceState looks the Folder entities up again.
        if (mFoldersContainingSongList != null && mFoldersContainingSongList.size() > 0) {
            ArrayList<Long> folderIds = new ArrayList<>();
            for (Folder folder : mFoldersContainingSongList) {
                folderIds.add(folder.getId());
            }

            outState.putLongArray(STATE_FOLDER_CONTAINING_SONG, Longs.toArray(folderIds));
        }

        if (mDeleteFolderList != null && mDeleteFolderList.size() > 0) {

            ArrayList<Long> folderIds = new ArrayList<>();
            for (Folder folder : mDeleteFolderList) {
                folderIds.add(folder.getId());
            }

            outState.putLongArray(STATE_DELETE_FOLDER, Longs.toArray(folderIds));
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A missing key reads as false.
        hasChanges = savedInstanceState.getBoolean(STATE_HAS_CHANGES);
        hasTitleChanges = savedInstanceState.getBoolean(STATE_HAS_TITLE_CHANGES);

        // Loaded here rather than in onResume, which skips its own load once mFoldersList is set.
        mFoldersList = SWPApplication.getDaoSession().getFolderDao().queryBuilder()
                .where(FolderDao.Properties.UserId.eq(mSong.getUserId())).list();

        mAllFolderSongs = SWPApplication.getDaoSession().getFolderSongsDao().queryBuilder()
                .where(FolderSongsDao.Properties.SongId.eq(mSong.getId())).list();

        // Folder ids are reloaded with one IN query; an id whose folder no longer exists gives no
        // entity.
        if (savedInstanceState.containsKey(STATE_FOLDER_CONTAINING_SONG)) {

            List<Folder> restoredFolders = SWPApplication.getDaoSession().getFolderDao().queryBuilder()
                    .where(FolderDao.Properties.Id.in(Longs.asList(savedInstanceState.getLongArray(STATE_FOLDER_CONTAINING_SONG))))
                    .list();
            mFoldersContainingSongList.addAll(restoredFolders);
        }

        if (savedInstanceState.containsKey(STATE_DELETE_FOLDER)) {

            List<Folder> restoredFolders = SWPApplication.getDaoSession().getFolderDao().queryBuilder()
                    .where(FolderDao.Properties.Id.in(Longs.asList(savedInstanceState.getLongArray(STATE_DELETE_FOLDER))))
                    .list();
            mDeleteFolderList.addAll(restoredFolders);
        }
    }

    /**
     * Save changes to the song title and the song-folder association
     */
    private void saveChanges() {

        // Does nothing unless one of the flags is set.
        if (hasTitleChanges || hasChanges) {

            if (hasTitleChanges) {

                String updatedTitle = txtSongName.getText().toString().trim();
                // A blank or whitespace-only title is rejected: the field is reset to the stored
                // name and the song keeps its name.
                if (TextUtils.isEmpty(updatedTitle)) {

                    txtSongName.setText(mSong.getSongName());
                    GlobalConfig.showToast(this, "Song name cannot be blank.", Toast.LENGTH_SHORT);
                } else {

                    // A rename is sent to the sync service only when the song has a sync id and
                    // the trimmed name really differs.
                    if (!mSong.getSongName().equals(updatedTitle) && !TextUtils.isEmpty(mSong.getSpSyncId())) {

                        SPSyncSongManupulationService.startActionRename(getApplicationContext(), mSong.getId(), mSong.getSongName(), updatedTitle);
                    }

                    mSong.setSongName(updatedTitle);
                    this.setTitle(updatedTitle);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtSongName.getWindowToken(), 0);
                }
            }

            // Works out what to write by comparing the stored rows with the two pending lists.
            if (hasChanges) {

                ArrayList<FolderSongs> folderSongsToDelete = new ArrayList<>();
                // After this loop the ticked list holds only folders without a stored row, that is
                // new ticks, and folderSongsToDelete holds the stored rows of unticked folders.
                // For example, stored rows for A and B, with A and C ticked and B unticked, leave
                // C to add and B's row to delete.
                for (FolderSongs folderSongs : mAllFolderSongs) {

                    if (mFoldersContainingSongList.contains(folderSongs.getFolder())) {
                        mFoldersContainingSongList.remove(folderSongs.getFolder());
                    }

                    if (mDeleteFolderList.contains(folderSongs.getFolder())) {
                        folderSongsToDelete.add(folderSongs);
                    }
                }

                ArrayList<FolderSongs> songsToAdd = new ArrayList<>();
                for (Folder folder : mFoldersContainingSongList) {

                    // Each new row links the folder, the song and the song's user.
                    FolderSongs newFolderSong = new FolderSongs();
                    newFolderSong.setFolder(folder);
                    newFolderSong.setUserSong(mSong);
                    newFolderSong.setUserId(mSong.getUserId());
                    songsToAdd.add(newFolderSong);
                }

                SWPApplication.getDaoSession().getFolderSongsDao().insertInTx(songsToAdd);
                // mAllFolderSongs is kept in step with the database so later saves and duplicates
                // see these rows.
                mAllFolderSongs.addAll(songsToAdd);

                SWPApplication.getDaoSession().getFolderSongsDao().deleteInTx(folderSongsToDelete);
                mAllFolderSongs.removeAll(folderSongsToDelete);

                // Both pending lists are reset and the ticked list is rebuilt from the stored
                // rows, so it matches the database again.
                mFoldersContainingSongList.clear();
                mDeleteFolderList.clear();
                for (FolderSongs folderSongs : mAllFolderSongs) {

                    mFoldersContainingSongList.add(folderSongs.getFolder());
                }
                mAdapter.notifyDataSetChanged();

            }

            // Runs also when only folders changed; the flags are then cleared and the menu rebuilt
            // so Done hides.
            SWPApplication.getDaoSession().getUserSongDao().update(mSong);
            hasTitleChanges = false;
            hasChanges = false;
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * update the view to show done button
     */
    private void showDoneButton() {

        // Only the first change needs to rebuild the menu; later clicks leave the flag set.
        if (!hasChanges) {

            hasChanges = true;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Any edit, even one that restores the old text, marks the title as changed until the next
        // save.
        if (!hasTitleChanges) {

            hasTitleChanges = true;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void gsAlertDialogResponsePositive(GSAlertDialog dialog, Object result) {

        // Dialogs are told apart by their fragment tag.
        switch (dialog.getTag()) {

            case ALERT_DELETE_SONG:

                // The sync service is told about the deletion only for a song with a sync id, and
                // it receives only the ids of folders that have their own sync id, plus the size
                // of the song's synced recordings.
                if (!TextUtils.isEmpty(mSong.getSpSyncId())) {

                    // Rows are read fresh from the database, not from mAllFolderSongs, so they
                    // reflect the last save.
                    List<FolderSongs> folderSongsList = SWPApplication.getDaoSession()
                            .getFolderSongsDao().queryBuilder()
                            .where(FolderSongsDao.Properties.SongId.eq(mSong.getId())).list();
                    ArrayList<Long> folderIdList = new ArrayList<>();
                    for (FolderSongs folderSongs : folderSongsList) {

                        Folder folder = folderSongs.getFolder();
                        if (!TextUtils.isEmpty(folder.getSpSyncId())) {

                            folderIdList.add(folder.getId());
                        }
                    }

                    SPSyncSongManupulationService.startActionDelete(getApplicationContext(), mSong.getSongName(), mSong.getSpSyncId(), folderIdList, getDataSizeForSong(mSong));
                }

                // The sync request is started before GlobalConfig.deleteSong removes the song, and
                // then the screen closes.
                GlobalConfig.deleteSong(mSong, SWPApplication.getDaoSession());
                finish();
                break;
        }
    }

    /**
     * Get data size for song
     */
    private long getDataSizeForSong(UserSong song) {

        // Returns 0 when external storage is not ready.
        long totalSize = 0;
        if (GlobalConfig.isExternalStorageReady()) {

            File rootDirectory = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/"
                    + song.getUserId() + "/" + song.getId());

            List<Recordings> recordingsList = song.getRecordings();
            for (Recordings rec : recordingsList) {

                // Only recordings with a sync recording id count, and only if their file exists;
                // synced takes of 1,000 and 2,500 bytes give 3,500.
                if (!TextUtils.isEmpty(rec.getSpSyncRecordingID())) {

                    File recFile = new File(rootDirectory, rec.getFileName());
                    if (recFile.exists()) {

                        totalSize += recFile.length();
                    }
                }
            }
        }

        return totalSize;
    }

    @Override
    public void gsAlertDialogResponseNegative(GSAlertDialog dialog) {
    }

    /**
     * Folder list adapter for edit song activity
     */
    private class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ViewHolder> {

        /**
         * Every row uses the same layout; viewType is ignored.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.edit_song_folder_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Position 0 is the fixed 'All My Songs' row, bound with a null folder; position p
            // shows folder p - 1.
            holder.bindFolder((position > 0) ? mFoldersList.get(position - 1) : null);
        }

        @Override
        public int getItemCount() {

            // One more than the folder count for the fixed row, and just that row before folders
            // are loaded.
            return (mFoldersList != null) ? mFoldersList.size() + 1 : 1;
        }

        /**
         * Custom view holder for edit song activity
         */
        protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            protected TextView txtFolderTitle;
            protected CheckBox checkBox;

            /**
             * The bound folder, or null for the 'All My Songs' row; bindFolder replaces it each
             * time the holder is reused.
             */
            protected Folder mFolder;

            /**
             * Constructor for class
             *
             * @param itemView - root view to bind items
             */
            public ViewHolder(View itemView) {
                // Both the whole row and the checkbox send clicks to onClick, so tapping either
                // one toggles membership.
                super(itemView);

                txtFolderTitle = (TextView) itemView.findViewById(R.id.text1);
                checkBox = (CheckBox) itemView.findViewById(R.id.folder_checkbox);

                itemView.setOnClickListener(this);
                checkBox.setOnClickListener(this);
            }

            /**
             * Bind folder details to items in layout
             *
             * @param folder - folder object
             */
            protected void bindFolder(Folder folder) {

                mFolder = folder;
                // The null row is always shown ticked.
                if (mFolder == null) {

                    txtFolderTitle.setText("All My Songs");
                    checkBox.setChecked(true);
                } else {

                    txtFolderTitle.setText(mFolder.getFolderName());
                    // The tick follows the pending list, not the database, so unsaved choices
                    // survive scrolling and rebinding.
                    checkBox.setChecked(mFoldersContainingSongList.contains(mFolder));
                }
            }

            /**
             * Toggle the song's membership of the clicked folder. The 'All My Songs' row
             * always stays checked.
             *
             * @param v - clicked View object
             */
            @Override
            public void onClick(View v) {

                // A tap on the checkbox has already toggled it, so the 'All My Songs' row is
                // forced back to ticked.
                if (mFolder == null) {

                    checkBox.setChecked(true);
                } else if (v.getId() == R.id.folder_checkbox || v.equals(itemView)) {

                    //  Update list of folders containing song as per user selection
                    if (mFoldersContainingSongList.contains(mFolder)) {
                        // Unticking moves the folder onto the delete list, adding it there only
                        // once.
                        mFoldersContainingSongList.remove(mFolder);

                        if (!mDeleteFolderList.contains(mFolder)) mDeleteFolderList.add(mFolder);
                    } else {
                        // Re-ticking a folder that was unticked earlier takes it back off the
                        // delete list, so its stored row is kept.
                        mFoldersContainingSongList.add(mFolder);

                        mDeleteFolderList.remove(mFolder);
                    }

                    //  Update view here for checkbox in this cell
                    int position = mFoldersList.indexOf(mFolder);
                    // The adapter position is the folder's index plus one for the fixed row, and
                    // if the folder is not found the whole list is refreshed; rebinding also
                    // resets the checkbox to match the pending list.
                    if (position >= 0) {
                        notifyItemChanged(position + 1);
                    } else {
                        notifyDataSetChanged();
                    }
                    // Any toggle counts as a change, even one that returns to the saved state.
                    showDoneButton();
                }
            }
        }
    }
}
