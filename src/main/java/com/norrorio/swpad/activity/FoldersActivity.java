/*
 * Shows the current user's folders in a list whose first row is a fixed "All My Songs" entry, and
 * lets the user add, rename and delete folders through GSAlertDialog prompts. onCreate loads the
 * folders filtered by user id into mFolderArray, which the adapter reads with a one-row offset.
 * Edit mode (isEditing) shows per-row rename and delete buttons; a button click stores its row's
 * folder in editedFolder, and the dialog's positive callback, chosen by dialog tag, writes the
 * database, updates mFolderArray and notifies the adapter. Each successful change sets
 * isHomeRefreshNeeded, which picks the result code returned to the caller.
 */
package com.norrorio.swpad.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.Folder;
import com.norrorio.swpad.dao.FolderDao;
import com.norrorio.swpad.dao.FolderSongsDao;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.service.SPSyncSongManupulationService;
import com.norrorio.swpad.support.GSAlertDialog;

import java.util.List;

/**
 * Implements ActionMode.Callback so that closing the "Edit Folders" bar ends edit mode, and the
 * dialog listener so that every dialog's answer comes back to gsAlertDialogResponsePositive or
 * gsAlertDialogResponseNegative.
 */
public class FoldersActivity extends AppCompatActivity implements ActionMode.Callback, GSAlertDialog.GSAlertDialogResponseListener {
    /**
     * These tags are passed to show() and compared against dialog.getTag() in the positive
     * callback to route each answer, so they must stay distinct.
     */
    private static final String TAG_ALERT_ADD = "add_new";
    private static final String TAG_ALERT_RENAME = "rename";
    private static final String TAG_ALERT_DELETE = "delete";

    /**
     * Backing list for the adapter; folder at index i is shown at adapter position i + 1.
     */
    private List<Folder>            mFolderArray;
    private FoldersRecyclerAdapter  mRecyclerAdapter;
    /**
     * Set by a row's button click just before its rename or delete dialog opens, read by the
     * positive callback, and reset to null after handling or on cancel.
     */
    private Folder                  editedFolder;
    /**
     * Read by onCreateOptionsMenu and onBindViewHolder, so changing it needs a menu invalidation
     * or row rebind to show.
     */
    private boolean                 isEditing;
    /**
     * Once set to true it is never reset here, so the result stays ACTIVITY_RESULT_EDITED for the
     * rest of this activity's life.
     */
    private boolean                 isHomeRefreshNeeded;
    private ActionMode              mActionMode;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folders_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get all folders of the current user
        mFolderArray = SWPApplication.getDaoSession().getFolderDao().queryBuilder().where(FolderDao.Properties.UserId.eq(GlobalConfig.getSPSyncUserId())).list();

        // set an adapter
        mRecyclerAdapter = new FoldersRecyclerAdapter();

        RecyclerView rv = (RecyclerView) findViewById(R.id.folders_list_recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mRecyclerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_folders, menu);
        // In edit mode only Done is shown; otherwise New and Edit are shown and Done is hidden.
        if (isEditing) {
            menu.findItem(R.id.menu_new).setVisible(false);
            menu.findItem(R.id.menu_edit).setVisible(false);
            menu.findItem(R.id.menu_done).setVisible(true);
        } else {
            menu.findItem(R.id.menu_new).setVisible(true);
            menu.findItem(R.id.menu_edit).setVisible(true);
            menu.findItem(R.id.menu_done).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GSAlertDialog newFolderAlert;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns ACTIVITY_RESULT_EDITED if any folder was added, renamed or deleted, else
                // ACTIVITY_RESULT_NORMAL.
                setResult(isHomeRefreshNeeded ? GlobalConfig.ACTIVITY_RESULT_EDITED : GlobalConfig.ACTIVITY_RESULT_NORMAL);
                finish();
                break;
            case R.id.menu_done:
                // invalidateOptionsMenu re-runs onCreateOptionsMenu so New and Edit reappear, and
                // notifyListChange rebinds the rows so their edit buttons hide.
                isEditing = false;
                invalidateOptionsMenu();
                notifyListChange();
                break;
            case R.id.menu_new:
                // Leaves edit mode first so rows lose their edit buttons while the add dialog is
                // open.
                if (isEditing) {
                    isEditing = false;
                    notifyListChange();
                }

                // The entered name is delivered to gsAlertDialogResponsePositive under
                // TAG_ALERT_ADD.
                newFolderAlert =  new GSAlertDialog.GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_INPUT_OK_CANCEL)
                        .title("Enter Folder Name")
                        .positiveButtonTitle("Add")
                        .textInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                        .build();
                newFolderAlert.show(getFragmentManager(), TAG_ALERT_ADD);
                break;
            case R.id.menu_edit:
                // The flag is set before rebinding so onBindViewHolder shows the buttons;
                // startSupportActionMode calls onCreateActionMode, which allows the bar to open.
                isEditing = true;
                mActionMode = startSupportActionMode(this);
                mActionMode.setTitle("Edit Folders");
                notifyListChange();
                break;
        }
        return true;
    }

    /**
     * For example, with 3 folders positions 1 to 3 are rebound and the fixed row 0 is left as is;
     * with no folders only row 0 exists, so a full refresh is used.
     */
    private void notifyListChange() {
        //folder rows start at position 1 because the "All My Songs" row is in the first position
        if (mFolderArray != null && mFolderArray.size() > 0) {
            mRecyclerAdapter.notifyItemRangeChanged(1, mFolderArray.size());
        }
        else { //if is empty
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    private class FoldersRecyclerAdapter extends RecyclerView.Adapter<FolderViewHolder> {

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_row, parent, false));
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            // Row 0 gets a null folder and never shows edit buttons, so the "All My Songs" entry
            // cannot be renamed or deleted.
            if (position == 0) {
                holder.bindFolder(null);
                holder.showEditingButtons(false);
            }
            else {
                // Undoes the offset, e.g. adapter position 2 reads mFolderArray index 1.
                Folder f = mFolderArray.get(position -1);
                holder.bindFolder(f);
                holder.showEditingButtons(isEditing);
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty list still yields one row, the "All My Songs" entry.
            int count = mFolderArray != null ? mFolderArray.size() : 0;
            //increment (+1) because first row of recycler is "All My Songs"
            return ++count;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by view id in onClick.
     */
    private class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected Folder folder;
        protected TextView  textTitleView;
        protected ImageButton   btnRename;
        protected ImageButton   btnDelete;

        public FolderViewHolder(View itemView) {
            super(itemView);
            textTitleView = (TextView)itemView.findViewById(R.id.text1);
            btnRename = (ImageButton) itemView.findViewById(R.id.btn_rename);
            btnDelete = (ImageButton) itemView.findViewById(R.id.btn_remove);
            btnDelete.setOnClickListener(this);
            btnRename.setOnClickListener(this);
        }

        /**
         * Passing null clears folder, so a holder recycled from a real folder row no longer
         * carries that folder; onClick depends on this to ignore row 0.
         */
        protected void bindFolder(Folder f) {
            if (f != null) {
                folder = f;
                textTitleView.setText(folder.getFolderName());
            }
            else { //bind "All my songs"
                textTitleView.setText("All My Songs");
                folder = null;
            }
        }

        protected void showEditingButtons(boolean shouldShow) {
            int visibility = shouldShow ? View.VISIBLE : View.GONE;
            btnRename.setVisibility(visibility);
            btnDelete.setVisibility(visibility);
        }


        //handle edit and delete button clicks
        @Override
        public void onClick(View v) {
            if (folder != null) {
                // The folder is copied into the activity field because the dialog answer arrives
                // later in the activity callback, not in this holder.
                editedFolder = folder;
                GSAlertDialog confirmAlert;
                switch (v.getId()) {
                    case R.id.btn_remove:
                        confirmAlert = new GSAlertDialog.GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_MESSAGE_YES_NO)
                                .title("Remove Folder?")
                                .message("Are you sure want to remove folder \"" + editedFolder.getFolderName() + "\"")
                                .positiveButtonTitle("Remove")
                                .build();

                        confirmAlert.show(getFragmentManager(), TAG_ALERT_DELETE);
                        break;
                    case R.id.btn_rename:
                        GSAlertDialog renameAlert =  new GSAlertDialog.GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_INPUT_OK_CANCEL)
                                .title("Rename Folder")
                                .inputInitialText(editedFolder.getFolderName())
                                .textInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                                .positiveButtonTitle("Rename")
                                .build();
                        renameAlert.show(getFragmentManager(), TAG_ALERT_RENAME);
                        break;
                }
            }
        }
    }

    /**
     * Join rows in FolderSongs that point at this folder's id are deleted first, then the folder
     * row, then the folder is removed from the in-memory list by equality.
     */
    private void removeFolder(Folder folderToRemove) {
        SWPApplication.getDaoSession().getFolderSongsDao().queryBuilder()
                .where(FolderSongsDao.Properties.FolderId.eq(folderToRemove.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
        SWPApplication.getDaoSession().getFolderDao().delete(folderToRemove);
        mFolderArray.remove(folderToRemove);
    }

    @Override
    public void gsAlertDialogResponsePositive(GSAlertDialog dialog, Object result) {
        int folderPosition;
        // Only the three tags are handled; a dialog with any other tag is ignored.
        switch (dialog.getTag()) {
            case TAG_ALERT_ADD:
                String enteredFolderTitle = (String) result;
                if (!TextUtils.isEmpty(enteredFolderTitle)) {
                    String folderName = enteredFolderTitle.trim();

                    Folder newFolder = new Folder();
                    newFolder.setFolderName(folderName);
                    newFolder.setUserId(GlobalConfig.getSPSyncUserId());

                    // insert returns the new row id; only a positive id counts as success and adds
                    // the folder to the list.
                    long newFolderInsertedId = SWPApplication.getDaoSession().getFolderDao().insert(newFolder);

                    if (newFolderInsertedId > 0) {
                        isHomeRefreshNeeded = true;
                        GlobalConfig.showToast(this, "A new folder has been created", Toast.LENGTH_SHORT);
                        mFolderArray.add(newFolder);
                        //adapter positions are offset by one, so the new row is at position size()
                        mRecyclerAdapter.notifyItemInserted(mFolderArray.size());
                    }
                    else {
                        GlobalConfig.showToast(this, "There was an error creating the folder", Toast.LENGTH_SHORT);
                    }
                }
                else {
                    GlobalConfig.showToast(this, "Please enter a folder name", Toast.LENGTH_SHORT);
                }
                // Called on every branch so the result keeps reflecting earlier changes even when
                // this add failed or the name was empty.
                setResult(isHomeRefreshNeeded ? GlobalConfig.ACTIVITY_RESULT_EDITED : GlobalConfig.ACTIVITY_RESULT_NORMAL);
                break;

            case TAG_ALERT_RENAME:
                String editedFolderTitle = (String) result;
                // The index is captured to notify the matching adapter row at index + 1.
                folderPosition = mFolderArray.indexOf(editedFolder);

                // An empty name or one equal to the current name changes nothing; editedFolder is
                // still cleared below.
                if (!TextUtils.isEmpty(editedFolderTitle) &&
                        !editedFolderTitle.equals(editedFolder.getFolderName())) {
                    editedFolder.setFolderName(editedFolderTitle);
                    SWPApplication.getDaoSession().getFolderDao().update(editedFolder);
                    isHomeRefreshNeeded = true;
                    setResult(isHomeRefreshNeeded ? GlobalConfig.ACTIVITY_RESULT_EDITED : GlobalConfig.ACTIVITY_RESULT_NORMAL);
                    mRecyclerAdapter.notifyItemChanged(folderPosition + 1);

                    //if folder already has SPSyncId, then should call the rename folder service
                    if (!TextUtils.isEmpty(editedFolder.getSpSyncId())) {
                        // The sync service gets the local folder id and runs only for folders that
                        // already have a sync id.
                        SPSyncSongManupulationService.startActionRenameFolder(getApplicationContext(), editedFolder.getId());
                    }
                }
                editedFolder = null;
                break;

            case TAG_ALERT_DELETE:
                // The position must be taken before removeFolder, because after removal indexOf no
                // longer finds the folder and returns -1.
                folderPosition = mFolderArray.indexOf(editedFolder);
                //if folder already has SPSyncId, then should call the delete folder service
                if (!TextUtils.isEmpty(editedFolder.getSpSyncId())) {
                    // The service gets the sync id rather than the local id, since the local row
                    // is deleted just below.
                    SPSyncSongManupulationService.startActionRemoveFolder(getApplicationContext(), editedFolder.getSpSyncId());
                }

                removeFolder(editedFolder);
                isHomeRefreshNeeded = true;
                setResult(isHomeRefreshNeeded ? GlobalConfig.ACTIVITY_RESULT_EDITED : GlobalConfig.ACTIVITY_RESULT_NORMAL);
                editedFolder = null;
                // Notified after the list shrank so the adapter count already matches, e.g.
                // removing index 0 removes adapter position 1.
                mRecyclerAdapter.notifyItemRemoved(folderPosition + 1);

                break;
        }
    }

    @Override
    public void gsAlertDialogResponseNegative(GSAlertDialog dialog) {
        // Cancelling any dialog drops the pending folder so a later answer cannot act on it.
        editedFolder = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning true lets the action mode start; no items are added, so the bar shows only its
        // title and close button.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Nothing in the bar changes, so false is returned.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // The bar has no items, so no click is handled.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Runs when the bar closes by its close button or Back, leaving edit mode and rebinding
        // rows to hide their buttons.
        isEditing = false;
        notifyListChange();
        mActionMode = null;
    }
}
