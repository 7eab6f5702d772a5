/*
 * Runs the same playlist scenarios against two IntentService playlist managers,
 * Audioplayer_1600348257_307d0bb5d5_PlaylistManager and
 * Audioplayer_1591132838_9686db03e8_PlaylistManager. Both expose the same actions under different
 * prefixes and through differently named static methods. Manager gathers those differences as
 * method references, so each test loops over NEWER and OLDER with one body. Each manager is
 * started with buildService, create and startCommand, and its outcome is read from local
 * broadcasts, the static current playlist, the stored status and files in the app's files
 * directory.
 */
package com.alvodor.dev41191;

import static com.alvodor.dev41191.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Both playlist managers, each started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names are the same for both managers; only the actions and broadcasts differ by
     * prefix.
     */
    private static final String EXTRA = "com.example.dev41191.PlaylistManager.extra.";

    /** What tells the two managers apart: their class, prefix, playlist and status. */
    private static final class Manager {
        /**
         * The IntentService subclass that start builds and that intent addresses.
         */
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * Reads the manager's static current playlist. setCurrent replaces it; the tests set it
         * before an expansion or save and clear it before a load.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the stored PlaylistStatus through the manager's own static query, given the
         * application.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Builds a load intent through the manager's own factory, which the stale-file test needs.
         */
        final Function<String, Intent> loadIntent;

        Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Function<String, Intent> loadIntent) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loadIntent = loadIntent;
        }

        Intent intent(String action) {
            // An explicit intent for the manager's class whose action is the prefix, then
            // "action.", then the name, for example the prefix followed by "action.LOAD".
            return new Intent(prefix + "action." + action, null, app(), type);
        }

        String broadcast(String name) {
            // Broadcast actions follow the same pattern, with "broadcast." in place of "action.".
            return prefix + "broadcast." + name;
        }

        ServiceController<? extends IntentService> start(Intent intent) {
            // Each call builds a new service instance and hands it the intent with start id 1.
            // Further intents for that same instance go through the returned controller.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private static final Manager NEWER = new Manager(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.class,
            Audioplayer_1600348257_307d0bb5d5_PlaylistManager.getActionPrefix(),
            Audioplayer_1600348257_307d0bb5d5_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1600348257_307d0bb5d5_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1600348257_307d0bb5d5_PlaylistManager::readStatus,
            name -> Audioplayer_1600348257_307d0bb5d5_PlaylistManager.loadIntent(app(), name));
    private static final Manager OLDER = new Manager(Audioplayer_1591132838_9686db03e8_PlaylistManager.class,
            Audioplayer_1591132838_9686db03e8_PlaylistManager.getPrefix(),
            Audioplayer_1591132838_9686db03e8_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1591132838_9686db03e8_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1591132838_9686db03e8_PlaylistManager::getStatus,
            name -> Audioplayer_1591132838_9686db03e8_PlaylistManager.newLoadIntent(app(), name));

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static Playlist album() {
        // The id "album" is what the PLAYLIST_ID extras are checked against. Artist and genre are
        // set so that a save followed by a load must keep them.
        Playlist album = new Playlist("album", "Album");
        album.artist = "Artist";
        album.genre = "Genre";
        return album;
    }

    private static Intent expandIntent(Manager manager, String filename) {
        // Points the expansion at four resource arrays (track files, titles, descriptions and
        // types) and asks the manager to save under the filename once the tracks are built.
        return manager.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.album_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.album_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.album_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.album_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsSavesAndLoadsBackEveryTrack() {
        // Nothing is reset between the two managers. The first pass's receivers stay registered
        // but match only the other prefix, and the second pass writes album.json again.
        for (Manager manager : new Manager[]{NEWER, OLDER}) {
            TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(manager.broadcast("PLAYLIST_EXPANDED"),
                    manager.broadcast("PLAYLIST_SAVED"), manager.broadcast("PLAYLIST_LOADED"));
            // The expansion fills in the current playlist, so one must be set first.
            manager.setCurrent.accept(album());
            manager.start(expandIntent(manager, "album.json"));
            assertEquals("album", broadcasts.next(manager.broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
            broadcasts.next(manager.broadcast("PLAYLIST_SAVED"));
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(app()));
            // Cleared so that the LOAD below must build the playlist from the file rather than
            // keep the one in memory.
            manager.setCurrent.accept(null);

            manager.start(manager.intent("LOAD").putExtra(EXTRA + "FILENAME", "album.json"));
            assertEquals("album", broadcasts.next(manager.broadcast("PLAYLIST_LOADED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = manager.current.get();
            assertEquals("Artist", loaded.artist);
            // Three tracks, one for each entry of the resource arrays; the last track must carry
            // the third entry of every array.
            assertEquals(3, loaded.tracks.size());
            AudioItem last = loaded.tracks.get(2);
            assertEquals("https://audio.invalid/sample_album/3.mp3", last.url);
            assertEquals("Night", last.title);
            assertEquals("Third track", last.description);
            assertEquals("audio/mpeg", last.trackType);
            // After a load the stored status is FRESH rather than the SAVED left by the save.
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(app()));
        }
    }

    @Test
    public void staleFileLoadsOnlyThroughTheManagersOwnLoadIntent() throws Exception {
        for (Manager manager : new Manager[]{NEWER, OLDER}) {
            // Writes the playlist file directly, without going through either manager.
            new Playlist.PlaylistLoader(album()).write(app(), "old.json");
            // Sleeping 20 ms makes the file older than the 10 ms maximum age passed below, so that
            // load sees it as stale.
            Thread.sleep(20);
            TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(
                    manager.broadcast("PLAYLIST_NOT_LOADED"), manager.broadcast("PLAYLIST_LOADED"));
            manager.start(manager.intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
            assertEquals("STALE", broadcasts.next(manager.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
            // A stale file leaves the current playlist unset.
            assertNull(manager.current.get());

            // Unlike the LOAD with MAX_AGE_MILLISECS above, the manager's own load intent is
            // expected to load the same file despite its age.
            manager.start(manager.loadIntent.apply("old.json"));
            broadcasts.next(manager.broadcast("PLAYLIST_LOADED"));
            assertEquals("album", manager.current.get().id);
        }
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        // Written once before the loop, so both managers read the same broken file.
        try (OutputStream out = new FileOutputStream(app().getFileStreamPath("broken.json"))) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        for (Manager manager : new Manager[]{NEWER, OLDER}) {
            TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(
                    manager.broadcast("PLAYLIST_NOT_LOADED"), manager.broadcast("ERROR"));
            manager.start(manager.intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
            // A missing file gives NOT_FOUND and is reported as PLAYLIST_NOT_LOADED, not as ERROR.
            assertEquals("NOT_FOUND", broadcasts.next(manager.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

            manager.start(manager.intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
            Intent notLoaded = broadcasts.next(manager.broadcast("PLAYLIST_NOT_LOADED"));
            assertEquals("broken.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));
            // Unparsable content gives ERROR_LOADING, which is also stored as the status, and the
            // current playlist stays null.
            assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app()));
            assertNull(manager.current.get());

            // An empty filename is reported on the ERROR broadcast instead of PLAYLIST_NOT_LOADED.
            manager.start(manager.intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
            assertEquals("ERROR_LOADING", broadcasts.next(manager.broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandingOrSavingWithNoPlaylistIsAnError() {
        for (Manager manager : new Manager[]{NEWER, OLDER}) {
            TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(manager.broadcast("ERROR"));
            // reset left no current playlist, so the expansion has nothing to fill and reports
            // ERROR_EXPANDING.
            manager.start(expandIntent(manager, "album.json"));
            assertEquals("ERROR_EXPANDING", broadcasts.next(manager.broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
            manager.start(manager.intent("SAVE").putExtra(EXTRA + "FILENAME", "album.json"));
            assertEquals("ERROR_SAVING", broadcasts.next(manager.broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
            // Neither the expansion with SAVE_AFTER_EXPANDING nor the SAVE may leave album.json
            // behind.
            assertFalse(app().getFileStreamPath("album.json").exists());
        }
    }

    @Test
    public void cancelStopsARunningLoadAndTheExpansionQueuedBehindIt() throws Exception {
        for (Manager manager : new Manager[]{NEWER, OLDER}) {
            // slow.json is made a named pipe, so reading it blocks until the test writes to it.
            File fifo = app().getFileStreamPath("slow.json");
            // The files directory may not exist yet, and mkfifo fails on a path that already
            // exists. The test also needs the mkfifo program on the machine that runs it.
            fifo.getParentFile().mkdirs();
            fifo.delete();
            assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
            TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(manager.broadcast("ERROR"),
                    manager.broadcast("PLAYLIST_LOADED"), manager.broadcast("PLAYLIST_SAVED"));
            // A current playlist lets the queued save succeed once it runs.
            manager.setCurrent.accept(album());
            // The load blocks on the pipe until this test writes the playlist into it. An expansion
            // and a save wait behind it.
            ServiceController<? extends IntentService> controller =
                    manager.start(manager.intent("LOAD").putExtra(EXTRA + "FILENAME", "slow.json"));
            // Same instance with the next start ids, so the expansion (with an empty filename) and
            // the save queue behind the blocked load.
            controller.withIntent(expandIntent(manager, "")).startCommand(0, 2);
            controller.withIntent(manager.intent("SAVE").putExtra(EXTRA + "FILENAME", "album.json")).startCommand(0, 3);
            // CANCEL is sent last, while the load is still blocked on the pipe.
            controller.withIntent(manager.intent("CANCEL")).startCommand(0, 4);
            // Opening the pipe for writing lets the blocked load go on. The JSON is valid, so only
            // the cancel keeps it from being loaded.
            try (OutputStream out = new FileOutputStream(fifo)) {
                out.write("{\"id\":\"album\",\"timestamp\":1,\"tracks\":[]}".getBytes(StandardCharsets.UTF_8));
            }
            // Expected outcome: the running load reports CANCELLED_LOADING and the queued
            // expansion CANCELLED_EXPANDING, while the save behind them still runs.
            assertEquals("CANCELLED_LOADING", broadcasts.next(manager.broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", broadcasts.next(manager.broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
            broadcasts.next(manager.broadcast("PLAYLIST_SAVED"));
            // Both ERROR broadcasts were taken by next, so any further ERROR or any
            // PLAYLIST_LOADED would show a cancel that did not hold.
            assertEquals(0, broadcasts.count(manager.broadcast("ERROR")));
            assertEquals(0, broadcasts.count(manager.broadcast("PLAYLIST_LOADED")));
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // The two managers keep their status in separate preference files with these names; the
        // test writes the STATUS key directly.
        String[] preferences = {"com.example.dev41191.Audioplayer_1600348257_307d0bb5d5.PlaylistManager",
                "com.example.dev41191.Audioplayer_1591132838_9686db03e8.PlaylistManager"};
        for (String name : preferences) {
            // commit writes synchronously, so the static queries below read the new value.
            app().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        }
        assertTrue(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.isExpanding(app()));
        assertTrue(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.isLoadingOrExpanding(app()));
        assertTrue(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.isSavingOrExpanding(app()));
        // For the older manager, a stored EXPANDING status also counts as loading and as saving.
        assertTrue(Audioplayer_1591132838_9686db03e8_PlaylistManager.isLoading(app()));
        assertTrue(Audioplayer_1591132838_9686db03e8_PlaylistManager.isSaving(app()));
        assertTrue(Audioplayer_1591132838_9686db03e8_PlaylistManager.isExpanding(app()));
        for (String name : preferences) {
            app().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        }
        // With SAVING stored, only the queries that cover saving answer true.
        assertFalse(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.isExpanding(app()));
        assertFalse(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.isLoadingOrExpanding(app()));
        assertTrue(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.isSavingOrExpanding(app()));
        assertFalse(Audioplayer_1591132838_9686db03e8_PlaylistManager.isLoading(app()));
        assertTrue(Audioplayer_1591132838_9686db03e8_PlaylistManager.isSaving(app()));
        assertEquals(PlaylistStatus.SAVING, Audioplayer_1591132838_9686db03e8_PlaylistManager.getStatus(app()));
    }
}
