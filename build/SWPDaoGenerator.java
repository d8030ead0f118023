/*
 * Defines the greenDAO schema for the app's local database and writes the generated entity and DAO
 * classes into the folder named by the first argument. Songs are at the centre: song blocks and
 * recordings point at a song through a songId column, and folders link to songs through the
 * FolderSongs join entity. Two word list tables with one column per mood stand apart from them.
 * Every entity and relation must be added to the schema before generateAll runs, so that call
 * comes last.
 */
import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;
import de.greenrobot.daogenerator.ToMany;

/**
 * The app's database schema (version 2), run by build/generate.sh through greenDAO's generator,
 * which writes com.norrorio.swpad.dao into the folder given as the first argument.
 */
public class SWPDaoGenerator {

    /**
     * Each mood becomes one string property in both word list entities, so adding or removing a
     * mood changes the columns of both tables.
     */
    private static final String[] MOODS = {"Love", "Hate", "Joy", "Sad", "Desire", "Anger", "Hope", "Fear", "Silly"};

    public static void main(String[] args) throws Exception {
        Schema schema = new Schema(2, "com.norrorio.swpad.dao");

        Entity userSong = schema.addEntity("UserSong");
        userSong.addIdProperty();
        userSong.addStringProperty("songName");
        userSong.addStringProperty("userId");
        // greenDAO numbers properties in the order they are added, so moving a line in this method
        // reorders the generated columns.
        for (String name : new String[]{"author", "coAuthor", "publisher", "key", "tempo", "bpm", "style", "notes"}) {
            userSong.addStringProperty(name);
        }
        for (String name : new String[]{"started", "finished", "creationDate", "modifiedDate", "syncDate"}) {
            userSong.addDateProperty(name);
        }
        for (String name : new String[]{"spSyncId", "wordsData", "phrasesData", "rhymesData", "fontFace", "fontSize"}) {
            userSong.addStringProperty(name);
        }
        userSong.addIntProperty("zIndex");

        Entity songBlock = schema.addEntity("SongBlock");
        songBlock.addIdProperty();
        songBlock.addStringProperty("title");
        songBlock.addStringProperty("content");
        // These are kept as Property objects so that one column can back both the link to the song
        // and the ordering of the song's blocks.
        Property sortIndex = songBlock.addIntProperty("sortIndex").getProperty();
        Property blockSongId = songBlock.addLongProperty("songId").getProperty();
        songBlock.addToOne(userSong, blockSongId);
        // The to-many on the song and the to-one on the block share blockSongId, so both sides
        // read the same column; the song's songBlocks list comes back sorted by sortIndex, lowest
        // first.
        ToMany songBlocks = userSong.addToMany(songBlock, blockSongId);
        songBlocks.setName("songBlocks");
        songBlocks.orderAsc(sortIndex);

        Entity recordings = schema.addEntity("Recordings");
        recordings.addIdProperty();
        recordings.addStringProperty("title");
        recordings.addStringProperty("fileName");
        Property recordingSongId = recordings.addLongProperty("songId").getProperty();
        recordings.addStringProperty("userId");
        recordings.addStringProperty("spSyncRecordingID");
        // Recordings get only the list on the song side and no to-one, so a recording exposes its
        // song only as the raw songId.
        userSong.addToMany(recordings, recordingSongId).setName("recordings");

        Entity folder = schema.addEntity("Folder");
        folder.addIdProperty();
        folder.addStringProperty("folderName");
        folder.addStringProperty("userId");
        folder.addIntProperty("folderIndex").notNull();
        folder.addDateProperty("modifiedDate");
        folder.addStringProperty("spSyncId");

        // Join entity between folders and songs: each row pairs one folderId with one songId, and
        // only this entity gets to-one links, so neither Folder nor UserSong gets a list of the
        // other.
        Entity folderSongs = schema.addEntity("FolderSongs");
        folderSongs.addIdProperty();
        Property folderId = folderSongs.addLongProperty("folderId").getProperty();
        Property folderSongId = folderSongs.addLongProperty("songId").getProperty();
        folderSongs.addStringProperty("userId");
        folderSongs.addToOne(folder, folderId);
        folderSongs.addToOne(userSong, folderSongId);

        for (String[] table : new String[][]{{"Words", "ZWORDS"}, {"Phrases", "ZPHRASES"}}) {
            Entity entity = schema.addEntity(table[0]);
            // These two entities use fixed table names and Z-prefixed upper-case column names
            // instead of names derived by greenDAO; for example, the mood "Joy" becomes property
            // joy stored in column ZJOY.
            entity.setTableName(table[1]);
            entity.addIdProperty();
            for (String mood : MOODS) {
                entity.addStringProperty(mood.toLowerCase()).columnName("Z" + mood.toUpperCase());
            }
        }

        // args[0] must be supplied; with no arguments this line throws before anything is written.
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
