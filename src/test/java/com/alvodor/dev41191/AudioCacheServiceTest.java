/*
 * Robolectric tests of AudioCacheService's per-file cache maps. Each test binds the service
 * through its ServiceBinder and points it at a named file. It then runs the loader, saver and
 * updater work the service starts, using TestSupport.runStarted, and checks the local broadcasts
 * they send. Order matters: setCurrentFile starts a loader, which must be run before a broadcast
 * is taken.
 */
package com.alvodor.dev41191;

import static com.alvodor.dev41191.TestSupport.app;
import static com.alvodor.dev41191.TestSupport.runStarted;
import static com.alvodor.dev41191.TestSupport.startedFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/** AudioCacheService keeping its cache maps in files through the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are the prefixes from which the service's actions, broadcasts and extras are built;
     * they must match the strings the service uses.
     */
    static final String ACTION = "com.example.dev41191.AudioCache.action.";
    static final String BROADCAST = "com.example.dev41191.AudioCache.broadcast.";
    static final String EXTRA = "com.example.dev41191.extra.";
    private static final String U1 = "http://audio.invalid/1.mp3";
    private static final String U2 = "http://audio.invalid/2.mp3";

    private ServiceController<AudioCacheService> controller;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        broadcasts = new TestSupport.Broadcasts(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED");
    }

    /** Creates the service and binds to it, as a client does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly instead of through a connection; the cast holds because the
        // service returns a ServiceBinder wrapping itself.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /** Makes the file current, and runs its loader, which finds no file yet. */
    private AudioCacheService bindWithNewFile(String fileName) {
        AudioCacheService service = bind();
        service.setCurrentFile(fileName);
        // With no file on disk yet, the loader ends in ERROR. That broadcast is consumed so later
        // next calls see only fresh ones.
        runStarted(AudioCacheLoader.class);
        broadcasts.next(BROADCAST + "ERROR");
        return service;
    }

    private void command(String action, boolean onlyIfChanged) {
        // startCommand passes flags 0 and start id 2; ONLY_IF_CHANGED decides whether an unchanged
        // map is skipped.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged))
                .startCommand(0, 2);
    }

    private void save(String fileName) {
        runStarted(AudioCacheSaver.class);
        // The saver's SAVED broadcast carries the name of the file it wrote, which confirms the
        // right map was saved.
        assertEquals(fileName, broadcasts.next(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        AudioCacheService service = bindWithNewFile("A");
        service.setItemStatus(U1, CacheItem.CacheStatus.DOWNLOADED);
        service.setItemBytes(U1, 100);
        service.setItemFlag(U1, true);
        // U2 gets bytes and QUEUED but no flag, so after the reload it is cached but not
        // file-cached.
        service.setItemBytesAndStatus(U2, 50, CacheItem.CacheStatus.QUEUED);
        command("SAVE_CACHE", false);
        save("A");
        assertTrue(app().getFileStreamPath("A").exists());

        // In-memory maps are dropped so the new service must read file A instead of reusing the
        // first service's map.
        TestSupport.forgetCacheMaps();
        AudioCacheService again = bind();
        again.setCurrentFile("A");
        runStarted(AudioCacheLoader.class);
        assertEquals("A", broadcasts.next(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(again.isCached(U2));
        assertTrue(again.isFileCached(U1));
        assertFalse(again.isFileCached(U2));
        CacheItem item = again.getCacheItem(U1);
        assertEquals(100, item.bytes);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(50, again.getCacheItem(U2).bytes);
        assertEquals(CacheItem.CacheStatus.QUEUED, again.getCacheItem(U2).status);
        // DOWNLOADED plus a flag, without setPath, still leaves the cached path empty.
        assertTrue(again.getCachedPath(U1).isEmpty());
        assertEquals(again.getCacheKey(U1), item.key);
        assertNotEquals(again.getCacheKey(U1), again.getCacheKey(U2));
        assertFalse(again.isCached("http://audio.invalid/other.mp3"));

        command("LOAD_CACHE", false);
        runStarted(AudioCacheLoader.class);
        broadcasts.next(BROADCAST + "LOADED");
        assertTrue(again.isFileCached(U1));
    }

    @Test
    public void saveOnlyIfChangedWaitsForAChange() {
        AudioCacheService service = bindWithNewFile("A");
        command("SAVE_CACHE", true);
        // With ONLY_IF_CHANGED set and no edit since loading, no saver is started.
        assertTrue(startedFor(AudioCacheSaver.class).isEmpty());
        service.setItemStatus(U1, CacheItem.CacheStatus.READY);
        command("SAVE_CACHE", true);
        save("A");
    }

    @Test
    public void switchingFilesSavesTheOldOneAndKeepsThemApart() throws Exception {
        AudioCacheService service = bindWithNewFile("A");
        service.setItemFlag(U1, true);
        // Switching to B saves A first, then starts a loader for B.
        service.setCurrentFile("B");
        save("A");
        runStarted(AudioCacheLoader.class);
        service.setItemFlag(U2, true);
        assertFalse(service.isCached(U1));

        // Reading A straight from disk shows the save carried U1 but not U2, which was set after
        // the switch.
        AudioCacheMap savedA = AudioCacheMap.read(app(), "A");
        assertTrue(savedA.isFileCached(U1));
        assertFalse(savedA.isCached(U2));
        // No loader is run here, yet U1 is file-cached again and U2 is gone, so switching back
        // restores A's entries at once.
        service.setCurrentFile("A");
        assertTrue(service.isFileCached(U1));
        assertFalse(service.isCached(U2));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() {
        AudioCacheService service = bindWithNewFile("B");
        service.setItemFlag(U2, true);
        service.setCurrentFile("A");
        save("B");
        runStarted(AudioCacheLoader.class);
        service.setItemFlag(U1, true);
        assertFalse(service.isCached(U2));

        // Merging B into the current file A starts a loader whose LOADED broadcast names B.
        // Afterwards both URIs are file-cached, and B's file disappears later, which is why the
        // test waits for it.
        service.mergeAndDeleteCache("B");
        runStarted(AudioCacheLoader.class);
        assertEquals("B", broadcasts.next(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isFileCached(U1));
        assertTrue(service.isFileCached(U2));
        TestSupport.await(() -> !app().getFileStreamPath("B").exists());

        // A second merge of B, whose file is already gone, starts no loader.
        service.mergeAndDeleteCache("B");
        assertTrue(startedFor(AudioCacheLoader.class).isEmpty());
    }

    @Test
    public void statusChangesAreBroadcastAndThePastCapacityEvictsTheOldestFile() throws Exception {
        File oldest = File.createTempFile("oldest", ".mp3");
        // A map with the default capacity and one flagged entry pointing at a real temp file is
        // written as file A before the service loads it.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.setPath(U1, oldest.getPath());
        saved.setFlag(U1, true);
        saved.write(app(), "A");
        AudioCacheService service = bind();
        service.setCurrentFile("A");
        runStarted(AudioCacheLoader.class);
        broadcasts.next(BROADCAST + "LOADED");

        service.setItemStatus(U2, CacheItem.CacheStatus.QUEUED);
        Intent change = broadcasts.next(BROADCAST + "STATUS_CHANGE");
        assertEquals(U2, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));

        // This flags defaultCacheSize minus one more URIs, which together with U1 fills the
        // capacity exactly; U2 is queued but unflagged, so U1 survives.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemFlag("http://audio.invalid/" + i, true);
        }
        assertTrue(service.isFileCached(U1));
        // One more flagged entry goes past capacity. The oldest entry, U1, is evicted, its file
        // deleted and a DELETED broadcast sent with its URI, while the newer entries stay.
        service.setItemFlag(U2, true);
        Intent deleted = broadcasts.next(BROADCAST + "DELETED");
        assertEquals(U1, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(oldest.exists());
        assertFalse(service.isCached(U1));
        assertTrue(service.isFileCached("http://audio.invalid/1"));
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedByTheUpdater() throws Exception {
        bindWithNewFile("A");
        // The DOWNLOADED broadcast names file B, not the current A, so it is handled by an
        // AudioCacheUpdater that writes B on disk.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("com.example.dev41191.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", U2)
                        .putExtra(EXTRA + "TO_PATH", "/cache/2.tmp")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "B"));
        // The receiver runs on the main looper, so the looper must be idled before the updater it
        // starts can be run.
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(AudioCacheUpdater.class);
        Intent downloaded = broadcasts.next(BROADCAST + "DOWNLOADED");
        assertEquals(U2, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("/cache/2.tmp", downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // B is read from disk to check that the updater recorded the flag, status and path there.
        AudioCacheMap savedB = AudioCacheMap.read(app(), "B");
        assertTrue(savedB.isFileCached(U2));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, savedB.getStatus(U2));
        assertEquals("/cache/2.tmp", savedB.getPath(U2));
    }
}
