package com.norrorio.swpad.support;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.norrorio.swpad.dao.DaoMaster;
import com.norrorio.swpad.dao.FolderDao;
import com.norrorio.swpad.dao.FolderSongsDao;
import com.norrorio.swpad.dao.PhrasesDao;
import com.norrorio.swpad.dao.RecordingsDao;
import com.norrorio.swpad.dao.SongBlockDao;
import com.norrorio.swpad.dao.UserSongDao;
import com.norrorio.swpad.dao.WordsDao;
import com.norrorio.swpad.models.GlobalConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SWPDBUpdateHelper extends DaoMaster.OpenHelper {

	private static final String DATABASE = "swp";
	private Context mCtx;
	private static SQLiteDatabase singletonDatabase;
	private static SWPDBUpdateHelper singleton;
	
	/**
	 * Opening the writable database here creates it if it does not exist
	 * Refer onCreate Method
	 */
	public SWPDBUpdateHelper(Context context,
			SQLiteDatabase.CursorFactory factory) {
		this(context, DATABASE, factory);
	}

	private SWPDBUpdateHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory);
		// Must be set before getWritableDatabase below, which can run onCreate, and
		// initializeDatabase reads the assets through mCtx.
		this.mCtx = context;
		// Opening here runs onCreate or onUpgrade at construction time. getInstance returns the
		// last constructed helper, or null before any.
		SWPDBUpdateHelper.singletonDatabase = this.getWritableDatabase();
		SWPDBUpdateHelper.singleton = this;
	}
	
	public static SWPDBUpdateHelper getInstance() {
		return SWPDBUpdateHelper.singleton;
	}
	
	public SQLiteDatabase getDatabase() {
		return SWPDBUpdateHelper.singletonDatabase;
	}
	
	/**
	 * Creates the tables and then fills the database from the bundled SQL script
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        this.initializeDatabase(db);
	}
	
	/**
	 * Applies every upgrade step from oldVersion + 1 up to newVersion in order.
	 * Version 2 creates the new tables and migrates the old songs into them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Runs every step from oldVersion + 1 up to newVersion. For example, 1 to 3 runs case 2,
		// then 3, which has no case and does nothing.
		int version = oldVersion + 1;
		while (version <= newVersion) {
			switch (version) {
			case 2:
				// The true argument makes each create skip tables that already exist.
				FolderDao.createTable(sqLiteDatabase, true);
				UserSongDao.createTable(sqLiteDatabase, true);
				SongBlockDao.createTable(sqLiteDatabase, true);
				FolderSongsDao.createTable(sqLiteDatabase, true);
				PhrasesDao.createTable(sqLiteDatabase, true);
				WordsDao.createTable(sqLiteDatabase, true);
				RecordingsDao.createTable(sqLiteDatabase, true);
				this.migrateDataAfterDBUpdate(sqLiteDatabase, 1, 2);
				break;
			}

			version++;
		}
	}

	private void migrateDataAfterDBUpdate(SQLiteDatabase db, int fromVersion, int toVersion) {
		switch (toVersion) {
			case 2: {
				/**
				 * Moves the songs and their blocks from the old tables into the new tables,
				 * along with the recordings found on external storage.
				 */

				/**
				 * Here i am fetching entire data from: SONGS table
				 */
				Cursor songsCursor = db.rawQuery("SELECT * FROM songs", null);
				if (songsCursor != null) {
					ArrayList<SongData> songDataArrayList = new ArrayList<>();

					while (songsCursor.moveToNext()) {
						int songId = songsCursor.getInt(songsCursor.getColumnIndex(BaseColumns._ID));
						String songTitle = songsCursor.getString(songsCursor.getColumnIndex("title"));
						String tracks = songsCursor.getString(songsCursor.getColumnIndex("track"));

						// Songs with an empty title are skipped with their blocks and recordings,
						// yet they are still deleted below.
						if (!TextUtils.isEmpty(songTitle)) {
							// Pushing everything into songData Object
							SongData songData = new SongData();

							songData.songName = songTitle;
							songData.recordingTracks = tracks;

							songDataArrayList.add(songData);

							// Fetching Song Text or blocks belonging to a single song
							Cursor blockCursor = db.rawQuery("SELECT * FROM song_text where _id = ?", new String[]{String.valueOf(songId)});
							if (blockCursor != null) {
								while (blockCursor.moveToNext()) {
									// Grab block content and title and push it into Block array
									if (songData.blocks == null) {
										songData.blocks = new ArrayList<>();
									}

									String blockTitle = blockCursor.getString(blockCursor.getColumnIndex("sub_title"));
									String blockContent = blockCursor.getString(blockCursor.getColumnIndex("sub_text"));

									Block block = new Block(blockTitle, blockContent);
									songData.blocks.add(block);
								}

								blockCursor.close();
							}
						}
					}

					songsCursor.close();

					/**
					 * Once we have all data fetched, we insert it into its correct tables
					 */
					if (songDataArrayList.size() > 0) {
						// A failure rolls back every insert and delete below. Recording files
						// already moved stay at their new location.
						db.beginTransaction();
						try {
							SQLiteStatement songsStatement = db.compileStatement("INSERT INTO USER_SONG(SONG_NAME, USER_ID) VALUES(?,?)");
							SQLiteStatement blocksStatement = db.compileStatement("INSERT INTO SONG_BLOCK(TITLE, CONTENT, SORT_INDEX, SONG_ID) VALUES(?,?,?,?)");
							SQLiteStatement recordingsStatement = db.compileStatement("INSERT INTO RECORDINGS(TITLE,FILE_NAME,SONG_ID,USER_ID) VALUES(?,?,?,?)");

							for (SongData songData : songDataArrayList) {
								/**
								 * Here we populate the USER_SONG table and then its blocks: SONG_BLOCK table
								 */
								songsStatement.bindString(1, songData.songName);
								songsStatement.bindString(2, "0");

								long insertedSongID = songsStatement.executeInsert();

								// SORT_INDEX follows the block cursor order, starting at 0.
								int index = 0;
								if (songData.blocks != null) {
									for (Block block : songData.blocks) {
										DatabaseUtils.bindObjectToProgram(blocksStatement, 1, block.title);
										DatabaseUtils.bindObjectToProgram(blocksStatement, 2, block.content);
										blocksStatement.bindLong(3, index);
										blocksStatement.bindLong(4, insertedSongID);
										blocksStatement.executeInsert();
										index++;
									}
								}

								/**
								 * Here we populate Recordings Table: RECORDINGS table
								 */
								if (!TextUtils.isEmpty(songData.recordingTracks) && !songData.recordingTracks.equals("No recordings for this song")
										&& GlobalConfig.isExternalStorageReady()) {
									// Tracks are comma separated. For example, "Verse one, Chorus"
									// looks for Verse-one.wav and Chorus.wav in the song's folder.
									String recTracks[] = songData.recordingTracks.split(",");

									File songPath = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + songData.songName);
									// Recordings move to Songwriter's_Pad/0/<new song id>,
									// matching the user id "0" bound above.
									File destinationPath = new File(Environment.getExternalStorageDirectory(), "Songwriter's_Pad/" + 0 + "/" + insertedSongID);

									for (String recTrack : recTracks) {
										String name = recTrack.trim().replace(" ", "-");
										String fileName = name.concat(".wav");

										File file = new File(songPath, fileName);

										if (file.exists()) {
											// The moved file gets a new timestamped name, while
											// TITLE keeps the untrimmed track text.
											String recordingFileName = "Take_" + GlobalConfig.generateTimeStamp(null) + ".wav";
											File destinationFile = new File(destinationPath, recordingFileName);

											if (!destinationPath.isDirectory()) {
												destinationPath.mkdirs();
											}

											// A row is inserted only when the move succeeds; files
											// that are missing or cannot be moved are skipped.
											if (file.renameTo(destinationFile)) {
												recordingsStatement.bindString(1, recTrack);
												recordingsStatement.bindString(2, recordingFileName);
												recordingsStatement.bindLong(3, insertedSongID);
												recordingsStatement.bindString(4, "0");
												recordingsStatement.executeInsert();
											}
										}
									}
								}
							}

							/**
							 * Clearing old data from song_text and songs tables
							 */
							db.execSQL("DELETE FROM song_text;");
							db.execSQL("DELETE FROM songs;");

							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
					}
				}

				break;
			}
		}
	}
	
	
	private void initializeDatabase(SQLiteDatabase database) {
		try {
			InputStream inputStream = this.mCtx.getAssets().open("swp.sql");
			byte[] scriptBytes = new byte[inputStream.available()];
			inputStream.read(scriptBytes);
			inputStream.close();
			String sqlString = new String(scriptBytes, "UTF-8");
			// Statements are split on every ';', so the script may use ';' only as a statement
			// terminator.
			String[] sqlQueryArr = sqlString.split(";");
			int noOfQueries = sqlQueryArr.length;

			database.beginTransaction();
			try {
				for(int i = 0; i < noOfQueries;i++) {
					// Strips the first CRLF and every remaining CR, then restores the ';' removed
					// by the split.
					String query = sqlQueryArr[i].replaceFirst("\r\n", "") + ";";
					query = query.replace("\r", "");
					/**
					 * Only queries longer than 10 characters are executed,
					 * which skips fragments made of white space and line breaks
					 */
					if(query.length()>10){
						database.execSQL(query);
					}
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (IOException e) {
			// On a read error only the tables created by super.onCreate exist.
			e.printStackTrace();
		}
	}

	/**
	 * One song read from the old tables, held until it is written to the new ones.
	 */
	private class SongData {
		private String songName;
		private String recordingTracks;
		private ArrayList<Block> blocks;
	}

	private class Block {
		private String title;
		private String content;
		private int sortIndex;

		Block() {
		}

		Block(String title, String content) {
			this.title = title;
			this.content = content;
		}
	}
}
