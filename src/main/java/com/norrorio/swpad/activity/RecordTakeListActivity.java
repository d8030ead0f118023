/*
 * Shows the recordings of one user song, loaded from the database by the "songIndex" extra, in a
 * RecyclerView list. Tapping a row returns that recording's id to the caller as the activity
 * result and closes the screen. The Edit menu item starts an action mode that reveals delete and
 * rename buttons on each row. These buttons store the chosen recording in recordingToBeEdited and
 * open a dialog. A positive answer updates the database and the list, and for synced recordings it
 * also starts the sync service. Whether edit mode is active and the pending recording's id are
 * kept across recreation through the saved state bundle.
 */
package com.norrorio.swpad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.Recordings;
import com.norrorio.swpad.dao.RecordingsDao;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.service.SPSyncSongManupulationService;
import com.norrorio.swpad.support.GSAlertDialog;
import com.norrorio.swpad.support.SimpleDividerItemDecoration;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.List;

public class RecordTakeListActivity extends AppCompatActivity implements
		ActionMode.Callback,
		GSAlertDialog.GSAlertDialogResponseListener {

	/**
	 * Dialog tags let gsAlertDialogResponsePositive tell which dialog answered.
	 */
	private static final String ALERT_DIALOG_DELETE_TAG = "delete";
	private static final String ALERT_DIALOG_RENAME_TAG = "rename";
	private static final String STATE_ACTION_MODE = "stateActionMode";
	private static final String STATE_RECORDING_TO_EDIT = "stateRecToEdit";

	/**
	 * Non-null only while edit mode is active; the adapter reads it to decide whether row buttons
	 * are shown.
	 */
	private ActionMode mActionMode;
	private UserSong mSong;
	/**
	 * Rows are bound straight from this list, so a removal here must be followed by an adapter
	 * notification.
	 */
	private List<Recordings> mRecordingsArray;
	private RecordingRecyclerAdapter mAdapter;

	/**
	 * Set when a row's delete or rename button is clicked, read when the dialog answers, and
	 * cleared by either answer.
	 */
	private Recordings recordingToBeEdited;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordtakelist);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("My Recordings");

		// Loading user-song from database.
		mSong = SWPApplication
				.getDaoSession()
				.getUserSongDao()
				.queryBuilder()
				.where(UserSongDao.Properties.Id.eq(getIntent().getLongExtra(
						"songIndex", 0))).unique();

		// Reset recordings array
		mSong.resetRecordings();

		// resetRecordings runs first so that getRecordings queries the database again rather than
		// returning a previously cached list.
		mRecordingsArray = mSong.getRecordings();

		// Initialize Recycler views
		RecyclerView recordList = (RecyclerView) findViewById(R.id.rec_recycler_list);

		recordList.setLayoutManager(new LinearLayoutManager(this));
		recordList.addItemDecoration(new SimpleDividerItemDecoration(this));

		// The adapter has no data of its own; it reads mRecordingsArray and mActionMode from the
		// activity.
		mAdapter = new RecordingRecyclerAdapter();
		recordList.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_recordings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_edit:
			// This activity is the action mode callback; rebinding the rows right after makes the
			// delete and rename buttons appear.
			mActionMode = startSupportActionMode(this);
			mActionMode.setTitle("My Recordings");
			notifyListChange();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void notifyListChange() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// The action mode adds no menu items, so it only serves as an edit state with a close
		// control.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		// The rebind happens on the next layout pass, by which time mActionMode is null, so the
		// row buttons are hidden again.
		notifyListChange();
		mActionMode = null;
	}

	private class RecordingRecyclerAdapter extends
			RecyclerView.Adapter<RecordingRecyclerAdapter.RecordViewHolder> {

		@Override
		public RecordViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

			return new RecordViewHolder(
					LayoutInflater.from(viewGroup.getContext()).inflate(
							R.layout.track_row, viewGroup, false));
		}

		@Override
		public void onBindViewHolder(RecordViewHolder viewHolder, int position) {
			viewHolder.bindRecording(mRecordingsArray.get(position));
		}

		@Override
		public int getItemCount() {
			// A null list shows as an empty list.
			return mRecordingsArray != null ? mRecordingsArray.size() : 0;
		}

		protected class RecordViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener {

			protected Recordings recording;
			protected TextView txtTitleView;
			protected ImageButton btnDelete;
			protected ImageButton btnRename;

			public RecordViewHolder(View itemView) {
				super(itemView);

				txtTitleView = (TextView) itemView.findViewById(R.id.text1);
				btnDelete = (ImageButton) itemView.findViewById(R.id.btn_delete);
				btnRename = (ImageButton) itemView.findViewById(R.id.btn_rename);

				// A single listener serves the row and both buttons; onClick tells them apart by
				// the clicked view.
				itemView.setOnClickListener(this);
				btnDelete.setOnClickListener(this);
				btnRename.setOnClickListener(this);

			}

			public void bindRecording(Recordings rec) {
				recording = rec;

				txtTitleView.setText(rec.getTitle());

				// Both buttons are shown only during edit mode and removed from layout otherwise.
				btnDelete.setVisibility(mActionMode != null ? View.VISIBLE : View.GONE);
				btnRename.setVisibility(mActionMode != null ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onClick(View viewClicked) {

				// A tap on the row itself selects the recording: its id goes back under
				// GlobalConfig.RECORDING_TRACK_ID with RESULT_OK.
				if (viewClicked.equals(itemView)) {
					Intent resultData = new Intent();
					resultData.putExtra(GlobalConfig.RECORDING_TRACK_ID, recording.getId());
					setResult(Activity.RESULT_OK, resultData);
					finish();
				} else {
					switch (viewClicked.getId()) {
					case R.id.btn_delete:
						// The dialog callback receives only the dialog and its result, so the
						// target recording is kept in the activity field.
						recordingToBeEdited = recording;
						new GSAlertDialog.GSAlertDialogBuilder(
								GSAlertDialog.ALERT_DIALOG_TYPE_MESSAGE_YES_NO,
								null, "Are you sure want to remove track \""
										+ txtTitleView.getText().toString() + "\"?")
								.positiveButtonTitle("Delete")
								.negativeButtonTitle("Cancel").build()
								.show(getFragmentManager(), ALERT_DIALOG_DELETE_TAG);

						break;
					case R.id.btn_rename:
						recordingToBeEdited = recording;
						new GSAlertDialog.GSAlertDialogBuilder(
								GSAlertDialog.ALERT_DIALOG_TYPE_INPUT_OK_CANCEL,
								"Rename", "")
								.inputInitialText(recording.getTitle())
								.positiveButtonTitle("Rename").build()
								.show(getFragmentManager(), ALERT_DIALOG_RENAME_TAG);

						break;
					}
				}
			}
		}
	}

	@Override
	public void gsAlertDialogResponsePositive(GSAlertDialog dialog,
			Object result) {

		// The index is taken before any change, so notifyItemRemoved below gets the position the
		// item held before removal.
		int position = mRecordingsArray.indexOf(recordingToBeEdited);

		switch (dialog.getTag()) {
		case ALERT_DIALOG_RENAME_TAG:
			String updatedTitle = (String) result;

			// A blank title only shows a toast and leaves the recording unchanged; the duplicate
			// check ignores the recording's own id, so keeping the same title passes.
			if (!TextUtils.isEmpty(updatedTitle)) {

				if (!checkIfRecordingTitleAlreadyExists(updatedTitle,
						recordingToBeEdited)) {

					// Only recordings with a sync id are renamed through the sync service;
					// local-only ones just change in the database.
					if (!TextUtils.isEmpty(recordingToBeEdited
							.getSpSyncRecordingID())) {

						File recFile = new File(
								Environment.getExternalStorageDirectory(),
								"Songwriter's_Pad/"
										+ mSong.getUserId() + "/"
										+ mSong.getId() + "/"
										+ recordingToBeEdited.getFileName());

						// Defaults to m4a when the audio file is missing; otherwise the extension
						// comes from the file's path.
						String extension = "m4a";

						if (recFile.exists()) {
							extension = MimeTypeMap.getFileExtensionFromUrl(recFile.toURI().getPath());
						}

						// Built before setTitle below changes the title. For song "Blue", a title
						// change from "Intro" to "Verse" gives "Blue - Intro.m4a" and "Blue -
						// Verse.m4a".
						String oldRecName = mSong.getSongName() + " - "
								+ recordingToBeEdited.getTitle() + "." + extension;

						String newRecName = mSong.getSongName() + " - "+ updatedTitle + "." + extension;

						SPSyncSongManupulationService.startActionRenameRecording(
								getApplicationContext(), oldRecName,
								newRecName,
								recordingToBeEdited.getSpSyncRecordingID(),
								mSong.getSongName());

					}
					recordingToBeEdited.setTitle(updatedTitle);
					SWPApplication.getDaoSession().getRecordingsDao().update(recordingToBeEdited);
					// The row at the earlier index is rebound to show the new title.
					mAdapter.notifyItemChanged(position);
				} else {
					GlobalConfig.showToast(this, "Recording name already exists",Toast.LENGTH_SHORT);
				}
			} else {
				GlobalConfig.showToast(this, "Track title cannot be left blank",Toast.LENGTH_SHORT);
			}
			break;
		case ALERT_DIALOG_DELETE_TAG:
			File file = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + mSong.getUserId() + "/" + mSong.getId() + "/" + recordingToBeEdited.getFileName());
			// If synced then send request to delete from server.
			if (!TextUtils.isEmpty(recordingToBeEdited.getSpSyncRecordingID())) {
				// The size stays 0 when the file is missing; otherwise it is read here, before the
				// file is deleted below.
				long length = 0;
				String extension = "m4a";
				if (file.exists()) {
					extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().getPath());
					length = file.length();
				}

				// Uses the same "song - title.extension" pattern as rename, so it names the same
				// synced item.
				String recordingName = mSong.getSongName() + " - " + recordingToBeEdited.getTitle() + "." + extension;

				SPSyncSongManupulationService.startActionDeleteRecording(getApplicationContext(), recordingName, recordingToBeEdited.getSpSyncRecordingID(), mSong.getSongName(), length);
			}

			// Removing actual audio file from file system
			if (file.exists()) {
				// The local file goes only after the sync request has been built from its name and
				// size.
				file.delete();
			}

			// Delete from the database.
			SWPApplication.getDaoSession().getRecordingsDao().delete(recordingToBeEdited);

			// Delete from the array
			mRecordingsArray.remove(recordingToBeEdited);
			// The list entry is removed first, so the adapter's item count already reflects the
			// removal.
			mAdapter.notifyItemRemoved(position);

			break;
		}

		// Cleared after both branches so a later answer cannot act on a stale recording.
		recordingToBeEdited = null;
	}

	@Override
	public void gsAlertDialogResponseNegative(GSAlertDialog dialog) {
		recordingToBeEdited = null;
	}

	private boolean checkIfRecordingTitleAlreadyExists(String updatedTitle,
			Recordings recording) {

		QueryBuilder<Recordings> query = SWPApplication.getDaoSession().getRecordingsDao().queryBuilder();
		query.where(RecordingsDao.Properties.SongId.eq(mSong.getId()),
				RecordingsDao.Properties.Title.eq(updatedTitle),
				RecordingsDao.Properties.Id.notEq(recording.getId()));

		List<Recordings> list = query.list();
		// True when another recording of the same song already has exactly this title.
		return (list != null && list.size() > 0) ? true : false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a flag is saved; onRestoreInstanceState starts a new action mode when it finds it.
		if (mActionMode != null) {
			outState.putBoolean(STATE_ACTION_MODE, true);
		}

		if (recordingToBeEdited != null) {
			outState.putLong(STATE_RECORDING_TO_EDIT,
					recordingToBeEdited.getId());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The recording is reloaded by id from the database, because only its id was stored.
		if (savedInstanceState.containsKey(STATE_RECORDING_TO_EDIT)) {
			recordingToBeEdited = SWPApplication.getDaoSession().getRecordingsDao()
					.load(savedInstanceState.getLong(STATE_RECORDING_TO_EDIT));
		}

		if (savedInstanceState.containsKey(STATE_ACTION_MODE)) {
			// Reopens edit mode after recreation, with the same title set in
			// onOptionsItemSelected.
			mActionMode = startSupportActionMode(this);
			mActionMode.setTitle("My Recordings");
		}
	}
}
