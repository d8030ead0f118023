/*
 * Shows the current sync user's songs from the local greenDAO database as an expandable list, and
 * switches to a flat result list when a name search is submitted. In that list, group 0 holds
 * every song and each later group holds one folder's songs. populateListView loads songs, folders
 * and folder links for the sync user id and rebuilds the folder groups that FolderSongListAdapter
 * reads. It reruns on resume, after sorting, when search closes and when a sync broadcast arrives.
 * Which of the two lists is visible serves as the search state that menu creation, state saving
 * and resume all check. Menu actions open dialogs whose positive answers return through
 * gsAlertDialogResponsePositive, which creates songs or starts the sync service, and an edit
 * action mode changes what tapping a song opens.
 */
package com.norrorio.swpad.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norrorio.swpad.R;
import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.DaoSession;
import com.norrorio.swpad.dao.Folder;
import com.norrorio.swpad.dao.FolderDao;
import com.norrorio.swpad.dao.FolderSongs;
import com.norrorio.swpad.dao.FolderSongsDao;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.service.SPSyncService;
import com.norrorio.swpad.support.GSAlertDialog;
import com.norrorio.swpad.support.SimpleDividerItemDecoration;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Home extends AppCompatActivity implements ActionMode.Callback, GSAlertDialog.GSAlertDialogResponseListener {

	private RecyclerView mSearchResultRecyclerView;
	private static final int ACTIVITY_NEWSONG = 0;
	/**
	 * Songs of the current user in the order chosen by the sort setting; backs group 0, and its
	 * size drives the lite-mode song limit in showDialog. It is null until the first
	 * populateListView.
	 */
	private List<UserSong> mAllUserSongsArray;
	private List<Folder> mAllFoldersArray;
	/**
	 * Entry i is shown as group i + 1, because group 0 is the all-songs group. The list is reused
	 * across reloads and cleared before refilling.
	 */
	private ArrayList<ExpandableFolder> mExpandableFolderArray;
	private ExpandableListView mFolderSongsListView;
	private FolderSongListAdapter mExpandableListAdapter;
	/**
	 * Replaced with fresh query results on each non-empty search and cleared when search closes;
	 * the recycler adapter and SongViewHolder read it by position.
	 */
	private List<UserSong> mSearchResultSongsList;
	private SearchResultRecyclerAdapter mSearchResultRecyclerAdapter;
    /**
     * Built once in onCreate with two parameters, the user id at index 0 and the name pattern at
     * index 1; showSearchResults sets both before each run.
     */
    private Query<UserSong> mSongSearchQuery;
	/**
	 * Last submitted search text, kept so the SearchView can be refilled after the menu is rebuilt
	 * and saved across configuration changes.
	 */
	private String searchQuery;

	private static final String STATE_ACTION_MODE = "state_action_mode";
	private static final String STATE_SEARCH_QUERY = "state_search_query";
	private static final int FOLDERS_REQUEST_CODE = 0;

	private static final String ALERT_NEW_SONG = "New_Song_Alert";
	private static final String ALERT_SYNC = "sync_alert";

	private ActionMode mActionMode;
	/**
	 * Set from saved state in onRestoreInstanceState, which runs before onResume; onResume reads
	 * it once to restart edit mode and then resets it.
	 */
	private boolean shouldKeepActionModeOn;
	private String[] finalPermissionArray;
	/**
	 * Starts with a fixed pattern; onResume applies the configured pattern so rows format dates by
	 * the current setting.
	 */
	private SimpleDateFormat mDateFormatter;

	/**
	 * Registered in onResume and unregistered in onPause, so sync broadcasts reload the list only
	 * while the screen is in the foreground.
	 */
	private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			populateListView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		setTitle("Songs");

		mFolderSongsListView = (ExpandableListView) findViewById(R.id.home_folder_songs_list);
		mFolderSongsListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});
		mFolderSongsListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});

		mFolderSongsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Group 0 indexes the all-songs list directly; any other group is shifted down by
				// one to reach its folder, so group 3 reads folder entry 2. A folder index past
				// its song count yields null, which the check below turns into a handled click
				// that opens nothing.
				UserSong song = null;
				if (groupPosition == 0) {
					song = mAllUserSongsArray.get(childPosition);
				} else {
					song = mExpandableFolderArray.get(groupPosition - 1).getSongAtIndex(childPosition);
				}
				if (song != null) {
					long songIndex = song.getId();
					String songName = song.getSongName();
					// While the edit action mode is running, taps open the editor instead of the
					// song itself.
					if (mActionMode != null) {
						// editing songs
						Intent editActivity = new Intent(Home.this, EditSongActivity.class);
						editActivity.putExtra("songIndex", songIndex);
						editActivity.putExtra("songName", songName);
						Home.this.startActivity(editActivity);
					} else {
						// opening song in read/write mode
						Intent songIntent = new Intent(Home.this, NewSong.class);
						songIntent.putExtra("Title", songName);
						songIntent.putExtra("songIndex", songIndex);
						Home.this.startActivity(songIntent);
					}
				}
				return true;
			}
		});

		mSearchResultRecyclerView = (RecyclerView) findViewById(R.id.search_result_recycler_view);
		mSearchResultRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
		mSearchResultRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mSearchResultRecyclerAdapter = new SearchResultRecyclerAdapter();
		mSearchResultRecyclerView.setAdapter(mSearchResultRecyclerAdapter);

		// The "xyz" pattern is only the starting value of parameter 1; showSearchResults sets both
		// parameters before listing.
		mSongSearchQuery = SWPApplication.getDaoSession().getUserSongDao().queryBuilder()
				.where(UserSongDao.Properties.UserId.eq(GlobalConfig.getSPSyncUserId()),
						UserSongDao.Properties.SongName.like("xyz")).build();
		mDateFormatter = new SimpleDateFormat("dd/MM/yyyy");
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
        // The upgrade item is visible only in lite mode.
        if(GlobalConfig.isAppInLiteMode()){
            menu.findItem(R.id.menu_upgrade_to_pro).setVisible(true);
        }
        else{
            menu.findItem(R.id.menu_upgrade_to_pro).setVisible(false);
        }
		// search menu item handling
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String newText) {
				// Search runs only on submit; text changes return false and trigger nothing, so
				// results do not update while typing.
				showSearchResults(newText.trim());
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);

		MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Closing the search view ends search mode: results are dropped, the folder list
				// comes back, and it is reloaded since it was not refreshed while hidden.
				if (mSearchResultSongsList != null) {
					mSearchResultSongsList.clear();
				}
				searchQuery = null;
				mSearchResultRecyclerAdapter.notifyDataSetChanged();
				mFolderSongsListView.setVisibility(View.VISIBLE);
				mSearchResultRecyclerView.setVisibility(View.GONE);
				populateListView();
				return true;
			}
		};
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, expandListener);

		// The menu is rebuilt after rotation and in onResume; a visible result list means search
		// mode was active, so the view is expanded again and refilled without submitting, which
		// would rerun the query.
		if (mSearchResultRecyclerView.getVisibility() == View.VISIBLE) {
			// search result list is visible, restore the search view
			searchMenuItem.expandActionView();
			searchView.setQuery(searchQuery, false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_new: {
				// Goes through showDialog, which enforces the lite-mode song limit before asking
				// for a title.
				showDialog();
			}
			break;
			case R.id.menu_edit:
				// Starting the mode makes later child clicks open EditSongActivity until
				// onDestroyActionMode clears mActionMode.
				mActionMode = startSupportActionMode(Home.this);
                mActionMode.setTitle("Songs (Editing)");
				break;
			case R.id.menu_folders:
				startActivityForResult(new Intent(this, FoldersActivity.class), FOLDERS_REQUEST_CODE);
				break;
			case R.id.menu_sort:
				showSortDialog();
				break;
			case R.id.menu_sp_sync:
				// The chosen list item comes back in gsAlertDialogResponsePositive under the
				// ALERT_SYNC tag.
				GSAlertDialog dialog = new GSAlertDialog.GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_LIST)
						.listArrayID(R.array.sync_all_items).build();
				dialog.show(getFragmentManager(), ALERT_SYNC);
				break;
			case R.id.menu_send_sp_friend:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Hey");
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href='https://play.google.com/store/apps/details?id=com.norrorio.swpad'>Check out this free songwriting app.</a>"));
                // Without a matching app the intent is not started and a toast is shown instead.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                } else {
                    GlobalConfig.showToast(getApplicationContext(), "unable to send email", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.menu_upgrade_to_pro:
                new MaterialDialog.Builder(this)
                    .title("Before upgrading please backup all your songs by going to Settings and tapping Sync > Upload All Songs to Cloud.")
                                .positiveText("OK")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        startActivity(new Intent(Home.this, SettingsActivity.class));
                                    }
                                })
                                .show();
                break;
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// persist action mode across configuration change
		outState.putBoolean(STATE_ACTION_MODE, mActionMode != null);
		// The query key is written only in search mode, so its presence on restore means results
		// were showing; a null query is stored as "" to keep that signal.
		if (mSearchResultRecyclerView.getVisibility() == View.VISIBLE) {
			// search results persist
			outState.putString(STATE_SEARCH_QUERY, searchQuery != null ? searchQuery : "");
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// restore action mode
		shouldKeepActionModeOn = savedInstanceState.getBoolean(STATE_ACTION_MODE, false);
		// A restored "" makes showSearchResults clear and show an empty result list.
		if (savedInstanceState.containsKey(STATE_SEARCH_QUERY)) {
			// show the search result that persisted
			showSearchResults(savedInstanceState.getString(STATE_SEARCH_QUERY));
		}
	}

	/**
	 * Reloads songs, folders and folder links for the current sync user id and rebuilds the group
	 * data in place, so the existing adapter sees the new lists after notifyDataSetChanged.
	 */
	private void populateListView() {
		mAllUserSongsArray = null;
		mAllFoldersArray = null;
		String sp_sync_uid = GlobalConfig.getSPSyncUserId();
		DaoSession session = SWPApplication.getDaoSession();
		QueryBuilder<UserSong> songQueryBuilder = session.getUserSongDao()
				.queryBuilder()
				.where(UserSongDao.Properties.UserId.eq(sp_sync_uid));

		// Date sort puts the most recently modified song first; any other setting sorts by name
		// ascending.
		if (GlobalConfig.getSongSortBy() == GlobalConfig.SORT_SONG_BY_DATE) {
			songQueryBuilder.orderDesc(UserSongDao.Properties.ModifiedDate);
		} else {
			songQueryBuilder.orderAsc(UserSongDao.Properties.SongName);
		}
		mAllUserSongsArray = songQueryBuilder.list();

		mAllFoldersArray = session
				.getFolderDao()
				.queryBuilder()
				.where(FolderDao.Properties.UserId.eq(sp_sync_uid))
				.orderAsc(FolderDao.Properties.Id)
				.list();

		// All links are loaded in one query and matched to folders in memory below.
		List<FolderSongs> folderSongsArray = session
				.getFolderSongsDao()
				.queryBuilder()
				.where(FolderSongsDao.Properties.UserId.eq(sp_sync_uid))
				.orderAsc(FolderSongsDao.Properties.FolderId)
				.list();

		if (mExpandableFolderArray == null) {
			mExpandableFolderArray = new ArrayList<>();
		}
		mExpandableFolderArray.clear();

		// group the folder songs by their folder
		ArrayList<FolderSongs> tempArray = new ArrayList<>(folderSongsArray);
		// Every folder gets an ExpandableFolder, even one with no songs, so each folder appears as
		// a group; with 3 folders and 5 links the inner loop runs 15 times. Links whose folder id
		// matches none of the loaded folders appear in no group.
		for (Folder folder : mAllFoldersArray) {
			ArrayList<FolderSongs> innerFolderSongsArray = new ArrayList<>();
			for (FolderSongs folderSong : tempArray) {
				if (folderSong.getFolder().getId() == folder.getId()) {
					innerFolderSongsArray.add(folderSong);
				}
			}
			mExpandableFolderArray.add(new ExpandableFolder(folder, innerFolderSongsArray));
		}

		// The adapter is attached on the first call only; later calls reuse it and signal the
		// changed lists.
		if (mExpandableListAdapter == null) {
			mExpandableListAdapter = new FolderSongListAdapter();
			mFolderSongsListView.setAdapter(mExpandableListAdapter);
		} else {
			mExpandableListAdapter.notifyDataSetChanged();
		}
		// Keeps the all-songs group open after every reload.
		mFolderSongsListView.expandGroup(0);
	}

	private void showSortDialog() {
		new MaterialDialog.Builder(this)
				.title("Sort by")
				.items(R.array.sort_list)
				.itemsCallbackSingleChoice(GlobalConfig.getSongSortBy(), new MaterialDialog.ListCallbackSingleChoice() {

					@Override
					public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						// The choice is mapped from its visible text: "Date" selects date sort,
						// "Name" name sort, and any other text leaves opt at -1, so nothing
						// changes and the list is not reloaded.
						String selection = text.toString();
						int opt = -1;
						switch (selection) {
							case "Date":
								opt = 1;
								break;
							case "Name":
								opt = 0;
								break;
						}
						switch (opt) {
							case 1:
								GlobalConfig.setSortSongsBy(GlobalConfig.SORT_SONG_BY_DATE);
								populateListView();
								break;
							case 0:
								GlobalConfig.setSortSongsBy(GlobalConfig.SORT_SONG_BY_NAME);
								populateListView();
								break;
						}
						return true;
					}
				}).positiveText("Ok").show();
	}

	private void showDialog() {

        // In lite mode with 2 or more loaded songs the toast replaces the dialog; before the first
        // load mAllUserSongsArray is null and the dialog is offered.
        if(GlobalConfig.isAppInLiteMode() && mAllUserSongsArray != null && mAllUserSongsArray.size() >= 2){
            Toast.makeText(getApplicationContext(), "Number of songs is limited to 2. Please upgrade to Songwriter Pad Pro.", Toast.LENGTH_SHORT).show();
        }
        else{
            GSAlertDialog dialog = new GSAlertDialog.GSAlertDialogBuilder(GSAlertDialog.ALERT_DIALOG_TYPE_INPUT_OK_CANCEL)
                    .title("Add Song")
                    .textInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                    .positiveButtonTitle("Create")
                    .build();
            // The entered title comes back in gsAlertDialogResponsePositive under the
            // ALERT_NEW_SONG tag.
            dialog.show(getFragmentManager(), ALERT_NEW_SONG);
        }
	}

	/**
	 * Opens a just-created song; it is called after the insert, so getId returns the stored key.
	 */
	private void callActivity(UserSong song) {

		Intent intent = new Intent(this, NewSong.class);
		intent.putExtra("Title", song.getSongName());
		intent.putExtra("songIndex", song.getId());
		startActivityForResult(intent, ACTIVITY_NEWSONG);
	}

	private void showSearchResults(String searchString) {
		// An empty or null string skips the query and only clears earlier results, yet the result
		// list is still shown.
		if (!TextUtils.isEmpty(searchString)) {
			searchQuery = searchString;
			mSongSearchQuery.setParameter(0, GlobalConfig.getSPSyncUserId());
			// The trailing % makes this a prefix match: searching "Lo" matches "Love Song" and
			// "Lonely".
			mSongSearchQuery.setParameter(1, searchString + "%");
			if (mSearchResultSongsList != null) {
				mSearchResultSongsList.clear();
			}
			mSearchResultSongsList = mSongSearchQuery.list();
		} else if (mSearchResultSongsList != null) {
			mSearchResultSongsList.clear();
		}
		mSearchResultRecyclerAdapter.notifyDataSetChanged();
		mSearchResultRecyclerView.setVisibility(View.VISIBLE);
		// INVISIBLE hides the folder list; onResume, menu creation and state saving all treat
		// which list is visible as whether search is active.
		mFolderSongsListView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied on each resume so a changed date format setting is used when rows are bound
		// again.
		mDateFormatter.applyPattern(GlobalConfig.getDateFormat());
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(syncBroadcastReceiver, new IntentFilter(GlobalConfig.BROADCAST_INTENT_ACTION));
		// Any mode still open is ended first; onDestroyActionMode clears the field, and a new one
		// is started only when restored state asked for it.
		if (mActionMode != null) {
			mActionMode.finish();
		}
		if (shouldKeepActionModeOn && mActionMode == null) {
			mActionMode = startSupportActionMode(Home.this);
			mActionMode.setTitle("Songs (Editing)");
		}
		// In search mode the hidden folder list is not reloaded here; closing the search view
		// reloads it.
		if (mFolderSongsListView.getVisibility() == View.VISIBLE) {
			populateListView();
		}
		// Cleared so later resumes do not restart edit mode.
		shouldKeepActionModeOn = false;
		try {
			// Rebuilds the menu so the upgrade item and search view match the current state.
			invalidateOptionsMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(syncBroadcastReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void gsAlertDialogResponsePositive(GSAlertDialog dialog, Object result) {
		int opt = -1;
		switch (dialog.getTag()) {
			case ALERT_NEW_SONG:
				opt = 0;
				break;
			case ALERT_SYNC:
				opt = 1;
				break;
		}
		switch (opt) {
			case 0:
				String songTitle = (String) result;
				// A blank title shows a toast and creates nothing.
				if (!TextUtils.isEmpty(songTitle)) {
					UserSong song = new UserSong();
					song.setSongName(songTitle);
					song.setUserId(GlobalConfig.getSPSyncUserId());
					// Creation, modified and started dates are set from one Date object, so all
					// three hold the same moment.
					song.setCreationDate(new Date());
					song.setModifiedDate(song.getCreationDate());
					song.setStarted(song.getCreationDate());
					// Default author, co-author and publisher are copied only when set, leaving
					// the song's fields untouched otherwise.
					if (!TextUtils.isEmpty(GlobalConfig.getAuthor())) {
						song.setAuthor(GlobalConfig.getAuthor());
					}
					if (!TextUtils.isEmpty(GlobalConfig.getCoAuthor())) {
						song.setCoAuthor(GlobalConfig.getCoAuthor());
					}
					if (!TextUtils.isEmpty(GlobalConfig.getPublisher())) {
						song.setPublisher(GlobalConfig.getPublisher());
					}
					DaoSession session = SWPApplication.getDaoSession();
					// The insert comes before callActivity because the editor is sent the stored
					// song's id.
					session.getUserSongDao().insert(song);
					callActivity(song);
					GlobalConfig.updatePrefInt("times", 1);
				} else {
					Toast.makeText(getApplicationContext(), "Song Title can't be Blank", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				// When sync is limited to Wi-Fi and Wi-Fi is missing or disconnected, the toast is
				// shown and break leaves the switch without starting a service.
				if (GlobalConfig.getWIFISyncStatus()) {
					ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (networkInfo == null || !networkInfo.isConnected()) {
						GlobalConfig.showToast(getApplicationContext(), "Wifi not available.", Toast.LENGTH_SHORT);
						break;
					}
				}
				String selection = (String) result;
				// The choice is matched by its exact text; any item other than this one starts a
				// download.
				if (selection.equals("Upload songs to Cloud")) {
					startUploadService();
				} else {
					startDownloadService();
				}

				break;
		}
	}

	/**
	 * Start service for uploading all local songs to cloud
	 */
	private void startUploadService() {
		// The service receives the sync type and the account's email, password and user id as
		// extras.
		Intent uploadService = new Intent(this, SPSyncService.class);
		uploadService.putExtra(SPSyncService.PARAM_SYNC_TYPE, SPSyncService.SYNC_TYPE_UPLOAD_ALL_SONGS);
		uploadService.putExtra(SPSyncService.PARAM_SYNC_EMAIL, GlobalConfig.getSPSyncUserEmail());
		uploadService.putExtra(SPSyncService.PARAM_SYNC_PWD, GlobalConfig.getSPSyncUserPassword());
		uploadService.putExtra(SPSyncService.PARAM_SYNC_USER_ID, GlobalConfig.getSPSyncUserId());
		startService(uploadService);
	}

	/**
	 * Start service for downloading all songs from cloud to local database
	 */
	private void startDownloadService() {
		// Same extras as the upload, differing only in sync type.
		Intent downloadService = new Intent(this, SPSyncService.class);
		downloadService.putExtra(SPSyncService.PARAM_SYNC_TYPE, SPSyncService.SYNC_TYPE_DOWNLOAD_ALL_SONGS);
		downloadService.putExtra(SPSyncService.PARAM_SYNC_EMAIL, GlobalConfig.getSPSyncUserEmail());
		downloadService.putExtra(SPSyncService.PARAM_SYNC_PWD, GlobalConfig.getSPSyncUserPassword());
		downloadService.putExtra(SPSyncService.PARAM_SYNC_USER_ID, GlobalConfig.getSPSyncUserId());
		startService(downloadService);
	}

	/**
	 * Cancelling either dialog needs no action.
	 */
	@Override
	public void gsAlertDialogResponseNegative(GSAlertDialog dialog) {
	}

	/**
	 * Adapter over mSearchResultSongsList; it holds no list of its own, so callers must call
	 * notifyDataSetChanged after changing that list.
	 */
	private class SearchResultRecyclerAdapter extends RecyclerView.Adapter<SongViewHolder> {

		@Override
		public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_row, parent, false);
			return new SongViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SongViewHolder holder, int position) {
			UserSong song = mSearchResultSongsList.get(position);
			holder.bind(song);
		}

		@Override
		public int getItemCount() {
			// The list is null before the first search and then counts as empty.
			return mSearchResultSongsList != null ? mSearchResultSongsList.size() : 0;
		}
	}

	/**
	 * Returning true starts the mode with no menu items; its effects are the edit behaviour of
	 * child clicks and the "(Editing)" title set by callers.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	/**
	 * Clearing the field returns child clicks to opening songs and lets onSaveInstanceState record
	 * that the mode is off.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mActionMode = null;
	}

	private class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		protected TextView textView;
		protected TextView txtDateView;

		public SongViewHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.text1);
			txtDateView = (TextView) itemView.findViewById(R.id.text2);
			itemView.setOnClickListener(this);
		}

		/**
		 * Unlike getChildView, a missing modified date is shown blank here and not written back.
		 */
		public void bind(UserSong song) {
			textView.setText(song.getSongName());
			if (song.getModifiedDate() != null) {
				txtDateView.setText(mDateFormatter.format(song.getModifiedDate()));
			} else {
				txtDateView.setText("");
			}
		}

		@Override
		public void onClick(View v) {
			// The position maps straight into the current result list, the same list the adapter
			// binds from.
			UserSong song = mSearchResultSongsList.get(getPosition());
			Intent songIntent = new Intent(Home.this, NewSong.class);
			songIntent.putExtra("Title", song.getSongName());
			songIntent.putExtra("songIndex", song.getId());
			Home.this.startActivity(songIntent);
		}
	}

	/**
	 * Holds the row views as the tag of a reused list row; only group rows use imgArrowView.
	 */
	private class FolderSongViewHolder extends RecyclerView.ViewHolder {
		protected TextView textView;
		protected TextView txtDateView;
		protected ImageView imgArrowView;

		public FolderSongViewHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.text1);
			txtDateView = (TextView) itemView.findViewById(R.id.text2);
			imgArrowView = (ImageView) itemView.findViewById(R.id.arrow);
		}
	}

	/**
	 * Group 0 is the all-songs group and group i stands for mExpandableFolderArray entry i - 1;
	 * views and clicks read the shared lists by those positions.
	 */
	private class FolderSongListAdapter extends BaseExpandableListAdapter {

		FolderSongListAdapter() {

		}

		@Override
		public int getGroupCount() {
			// One extra group for all songs: 3 folders give 4 groups, and with no folder data
			// there is still the single all-songs group.
			return mExpandableFolderArray != null ? mExpandableFolderArray.size() + 1 : 1;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			if (groupPosition == 0) {
				count = mAllUserSongsArray != null ? mAllUserSongsArray.size() : 0;
			} else {
				count = mExpandableFolderArray.get(groupPosition - 1).getSongCount();
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused; the holder saved as the tag avoids looking the
			// views up again.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_folder_row, parent, false);
				convertView.setTag(new FolderSongViewHolder(convertView));
			}
			FolderSongViewHolder holder = (FolderSongViewHolder) convertView.getTag();
			TextView textView = holder.textView;
			// The arrow points up while expanded and down while collapsed.
			holder.imgArrowView.setImageResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);
			if (groupPosition == 0) {
				int count = mAllUserSongsArray != null ? mAllUserSongsArray.size() : 0;
				// Titles carry the song count, such as "All My Songs (12)" or "Demos (3)".
				textView.setText("All My Songs (" + count + ")");
			} else {
				ExpandableFolder expandableFolder = mExpandableFolderArray.get(groupPosition - 1);
				textView.setText(expandableFolder.getFolderName() + " (" + expandableFolder.getSongCount() + ")");
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.songs_row, parent, false);
				convertView.setTag(new FolderSongViewHolder(convertView));
			}
			FolderSongViewHolder holder = (FolderSongViewHolder) convertView.getTag();
			TextView textView = holder.textView;
			TextView txtDateView = holder.txtDateView;
			if (groupPosition == 0) {
				UserSong song = mAllUserSongsArray.get(childPosition);
				textView.setText(song.getSongName());

				// A song with no modified date is shown with the current time, and that time is
				// passed to GlobalConfig.updateModifiedDateForSong.
				Date modifiedDate = song.getModifiedDate();
				if (modifiedDate == null) {
					modifiedDate = new Date();
					GlobalConfig.updateModifiedDateForSong(song, modifiedDate);
				}
				txtDateView.setText(mDateFormatter.format(modifiedDate));
			} else {
				UserSong song = mExpandableFolderArray.get(groupPosition - 1).getSongAtIndex(childPosition);
				textView.setText(song.getSongName());
				Date modifiedDate = song.getModifiedDate();
				// Same handling of a missing modified date as for the all-songs group.
				if (modifiedDate == null) {
					modifiedDate = new Date();
					GlobalConfig.updateModifiedDateForSong(song, modifiedDate);
				}
				txtDateView.setText(mDateFormatter.format(modifiedDate));
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Wraps one folder and its link rows; the folder's songs are reached through each link's
	 * getUserSong.
	 */
	private class ExpandableFolder {
		private List<FolderSongs> mFolderSongs;
		private Folder folder;

		public ExpandableFolder(Home home, Folder folder) {
			this(folder, null);
		}

		public ExpandableFolder(Folder folder, List<FolderSongs> folderSongs) {
			this.folder = folder;
			mFolderSongs = folderSongs;
		}

		public String getFolderName() {
			// A null folder reports the all-songs title.
			return folder != null ? folder.getFolderName() : "All My Songs";
		}

		public int getSongCount() {
			if (mFolderSongs != null) {
				return mFolderSongs.size();
			} else {
				return 0;
			}
		}

		public UserSong getSongAtIndex(int index) {
			// Past the end, or with no links, null is returned rather than an exception.
			if (mFolderSongs == null || index >= mFolderSongs.size()) {
				return null;
			} else {
				return mFolderSongs.get(index).getUserSong();
			}
		}

		public void setFolderSongsArray(List<FolderSongs> array) {
			mFolderSongs = array;
		}
	}

	private long lastBackPressTime;

	@Override
	public void onBackPressed() {
		// A second press within 2000 ms exits. For example, a press at t followed by one at t+1500
		// exits, but one at t+2500 only shows the toast again. lastBackPressTime starts at 0, so
		// the first press never exits.
		if (lastBackPressTime + 2000 > System.currentTimeMillis())
			super.onBackPressed();
		else
			Toast.makeText(getBaseContext(), "Press back again to exit!", Toast.LENGTH_SHORT)
					.show();
		lastBackPressTime = System.currentTimeMillis();
	}
}
