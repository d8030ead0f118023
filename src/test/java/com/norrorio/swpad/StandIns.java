/*
 * Keeps the three servers for the whole JVM and writes their addresses into GlobalConfig on every
 * call to start.
 */
package com.norrorio.swpad;

import com.norrorio.swpad.models.GlobalConfig;
import com.norrorio.swpad.stubs.DropboxServer;
import com.norrorio.swpad.stubs.SyncServer;
import com.norrorio.swpad.stubs.WordServicesServer;

/**
 * The stand-ins of stubs/, started once a run, and the settings that point the app at them.
 */
public final class StandIns {
    public static SyncServer sync;
    public static WordServicesServer words;
    public static DropboxServer dropbox;

    private StandIns() {
    }

    public static void start() throws Exception {
        // The servers are created only on the first call; later calls reuse them, and only sync is
        // checked, because all three are set together.
        if (sync == null) {
            sync = SyncServer.start();
            words = WordServicesServer.start();
            dropbox = new DropboxServer();
        }
        // Rewritten on every call because a test may change an address, as AccountTest and
        // IdeasTest do.
        GlobalConfig.updatePrefString(GlobalConfig.SYNC_SERVER_ADDRESS, sync.baseAddress());
        GlobalConfig.updatePrefString(GlobalConfig.RHYMES_SERVER_ADDRESS, words.rhymesAddress());
        GlobalConfig.updatePrefString(GlobalConfig.DICTIONARY_SERVER_ADDRESS, words.dictionaryAddress());
        GlobalConfig.updatePrefString(GlobalConfig.DROPBOX_SERVER_ADDRESS, dropbox.address());
    }
}
