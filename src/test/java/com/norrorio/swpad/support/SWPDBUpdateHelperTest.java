/*
 * Checks the database helper in two cases: a first start, which creates the schema and seeds words
 * and a Tutorial song, and an upgrade from a hand-built version 1 database. In the upgrade case
 * the helper migrates the old songs and song_text rows into songs and blocks and empties the old
 * songs table.
 */
package com.norrorio.swpad.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrorio.swpad.SWPApplication;
import com.norrorio.swpad.dao.DaoMaster;
import com.norrorio.swpad.dao.SongBlock;
import com.norrorio.swpad.dao.UserSong;
import com.norrorio.swpad.dao.UserSongDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SWPDBUpdateHelperTest {

    @Test
    public void firstStartCreatesAndSeedsTheDatabase() {
        // Seeding passes only if at least one row of the word table has a non-empty value in this
        // column.
        Cursor cursor = SWPDBUpdateHelper.getInstance().getDatabase().query(false, "ZWORDS",
                new String[]{"_id", "ZLOVE"}, "ZLOVE!=''", null, null, null, null, null);
        assertTrue(cursor.getCount() > 0);
        cursor.close();

        List<UserSong> tutorial = SWPApplication.getDaoSession().getUserSongDao().queryBuilder()
                .where(UserSongDao.Properties.SongName.eq("Tutorial"), UserSongDao.Properties.UserId.eq("0")).list();
        assertEquals(1, tutorial.size());
        List<SongBlock> blocks = tutorial.get(0).getSongBlocks();
        assertEquals("Verse", blocks.get(0).getTitle());
        assertEquals("Chorus", blocks.get(1).getTitle());
    }

    @Test
    public void versionOneDatabaseIsMigrated() {
        Context context = RuntimeEnvironment.getApplication();
        // The shared helper is closed first so the database file can be deleted and rebuilt by
        // hand.
        SWPDBUpdateHelper.getInstance().close();
        context.deleteDatabase("swp");
        SQLiteDatabase old = context.openOrCreateDatabase("swp", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE songs (_id INTEGER PRIMARY KEY, title TEXT, track TEXT)");
        old.execSQL("CREATE TABLE song_text (_id INTEGER, sub_title TEXT, sub_text TEXT)");
        old.execSQL("INSERT INTO songs VALUES (7, 'Old Song', 'No recordings for this song')");
        // A song with an empty title must be dropped by the migration, and a text row with null
        // title and text must still become a block.
        old.execSQL("INSERT INTO songs VALUES (8, '', '')");
        old.execSQL("INSERT INTO song_text VALUES (7, 'Verse', 'first')");
        old.execSQL("INSERT INTO song_text VALUES (7, 'Chorus', 'second')");
        old.execSQL("INSERT INTO song_text VALUES (7, NULL, NULL)");
        // Version 1 makes the new helper upgrade the file instead of creating a fresh database.
        old.setVersion(1);
        old.close();

        SWPDBUpdateHelper helper = new SWPDBUpdateHelper(context, null);
        SQLiteDatabase db = helper.getDatabase();
        assertEquals(DaoMaster.SCHEMA_VERSION, db.getVersion());
        List<UserSong> songs = new DaoMaster(db).newSession().getUserSongDao().loadAll();
        // Only song 7 survives the migration, under user 0.
        assertEquals(1, songs.size());
        assertEquals("Old Song", songs.get(0).getSongName());
        assertEquals("0", songs.get(0).getUserId());
        List<SongBlock> blocks = songs.get(0).getSongBlocks();
        assertEquals("Verse", blocks.get(0).getTitle());
        assertEquals("second", blocks.get(1).getContent());
        // Blocks get sort indexes in the order their text rows were inserted, and all three rows,
        // the null one included, become blocks.
        assertEquals(1, (int) blocks.get(1).getSortIndex());
        assertEquals(3, blocks.size());
        Cursor left = db.rawQuery("SELECT * FROM songs", null);
        // The migrated rows are removed from the old songs table.
        assertEquals(0, left.getCount());
        left.close();
    }
}
