/*
 * Drives AudioCacheService through its start commands against an HTTP server on the loopback
 * address, running FileDownloader by hand from the intents the service starts. Each test serves
 * fixed bytes from TestSupport.Server and sends DOWNLOAD or DELETE commands. It then hands the
 * queued downloader intents to one FileDownloader and checks the local broadcasts recorded by
 * TestSupport.Broadcasts, the cache map, the cached file and the foreground notification. setUp
 * resets static state first, so every test starts with a fresh broadcast manager, no cache maps
 * and an AudioCacheLoader run that has already finished.
 */
package com.alvodor.dev41191;

import static com.alvodor.dev41191.AudioCacheServiceTest.ACTION;
import static com.alvodor.dev41191.AudioCacheServiceTest.BROADCAST;
import static com.alvodor.dev41191.AudioCacheServiceTest.EXTRA;
import static com.alvodor.dev41191.TestSupport.app;
import static com.alvodor.dev41191.TestSupport.runStarted;
import static com.alvodor.dev41191.TestSupport.startedFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService downloading through FileDownloader from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefix of the actions that FileDownloader broadcasts; PROGRESS and CANCELLED are appended to
     * it.
     */
    private static final String DOWNLOADER = "com.example.dev41191.FileDownloader.broadcast.";
    /**
     * Large enough to need many reads; every byte is zero except the last, which the constructor
     * sets.
     */
    private static final byte[] AUDIO_A = new byte[200000];
    /**
     * 1000 bytes of the letter b, a small file whose full size must show up as a progress value of
     * 1000.
     */
    private static final byte[] AUDIO_B = "b".repeat(1000).getBytes();

    /**
     * One server per test instance; JUnit builds a new instance for each test, and tearDown closes
     * it.
     */
    private final TestSupport.Server server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private TestSupport.Broadcasts broadcasts;

    public DownloadTest() throws Exception {
        server = new TestSupport.Server();
        // A nonzero last byte makes the byte comparison fail unless the end of the file really
        // holds the served data. Setting it again for each instance changes nothing, since the
        // value is always 7.
        AUDIO_A[AUDIO_A.length - 1] = 7;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Must run before any receiver is registered, because it drops the broadcast manager that
        // those receivers would otherwise join.
        TestSupport.reset();
        // Registered before the service is created so that no broadcast the service sends is
        // missed.
        broadcasts = new TestSupport.Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder hands back the service object itself, which the tests call directly for
        // setCurrentFile, getCacheItem and cancelDownload.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        service.setCurrentFile("A");
        // Runs the loader that the service started, on this thread, so the cache map exists before
        // any command.
        runStarted(AudioCacheLoader.class);
        // The test expects the loader to report one ERROR at startup. Taking it here means later
        // next(ERROR) calls see only errors from the test's own downloads.
        broadcasts.next(BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void command(String action, String url) {
        // The URL travels in the FROM_URI extra. The tests expect the service to start a
        // FileDownloader intent for it rather than download the file itself.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
    }

    /** Runs one FileDownloader for every download that was started. */
    private ServiceController<FileDownloader> runDownloads() {
        // Only the FileDownloader intents started since the last call, oldest first;
        // intents.get(0) below needs at least one of them.
        List<Intent> intents = startedFor(FileDownloader.class);
        // One instance handles all of them, as Android keeps a single running service and sends it
        // each new start command. Start ids count up from 1.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intents.get(0)).create();
        for (int i = 0; i < intents.size(); i++) {
            downloader.withIntent(intents.get(i)).startCommand(0, i + 1);
        }
        return downloader;
    }

    /** Downloads the URL into the cache and gives the path that it was saved to. */
    private String download(String url) {
        command("DOWNLOAD", url);
        runDownloads();
        // Waits for the DOWNLOADED broadcast, takes it, and reads the TO_PATH extra from it.
        return broadcasts.next(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    private byte[] cachedBytes(String url) throws Exception {
        // Reads the whole file at the path the service reports for the URL.
        return Files.readAllBytes(new File(service.getCachedPath(url)).toPath());
    }

    @Test
    public void downloadsTwoFilesShowingProgressInTheForegroundNotification() throws Exception {
        String a = server.serve("/a.mp3", 200, "audio/mpeg", AUDIO_A);
        String b = server.serve("/b.mp3", 200, "audio/mpeg", AUDIO_B);
        List<Integer> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter(DOWNLOADER + "PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver reads the shown notification at every PROGRESS broadcast, so the list holds
        // the progress value at each step. At some point it must equal each file's full length,
        // 200000 and 1000.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        command("DOWNLOAD", a);
        command("DOWNLOAD", b);
        // Both downloads are queued before either runs, and the service is already in the
        // foreground.
        assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);
        runDownloads();

        assertEquals(a, broadcasts.next(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(a, broadcasts.next(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // When A has finished, B is still pending, so the service must stay in the foreground.
        assertFalse(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(b, broadcasts.next(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(progress.contains(AUDIO_A.length));
        assertTrue(progress.contains(AUDIO_B.length));
        // Only after the last queued download finishes does the service leave the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertArrayEquals(AUDIO_A, cachedBytes(a));
        assertArrayEquals(AUDIO_B, cachedBytes(b));
        assertTrue(service.isFileCached(a) && service.isFileCached(b));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(b).status);
    }

    @Test
    public void autoplaySendsItsIntentWhenDone() {
        String a = server.serve("/a.mp3", 200, "audio/mpeg", AUDIO_B);
        // An activity intent with a test action, so starting it shows up in the application
        // shadow.
        PendingIntent play = PendingIntent.getActivity(app(), 0, new Intent("com.alvodor.dev41191.test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", a)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 2);
        // Nothing may start before the download has run.
        assertNull(shadowOf(app()).getNextStartedActivity());
        runDownloads();
        broadcasts.next(BROADCAST + "DOWNLOADED");
        assertEquals("com.alvodor.dev41191.test.PLAY", shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void aCachedFileIsNotRequestedAgain() {
        String a = server.serve("/a.mp3", 200, "audio/mpeg", AUDIO_B);
        String path = download(a);
        // A second DOWNLOAD for a cached URL must answer with ALREADY_IN_CACHE and the same path,
        // start no FileDownloader and send no request. The server counts only the one request made
        // by download().
        command("DOWNLOAD", a);
        assertEquals(path, broadcasts.next(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(startedFor(FileDownloader.class).isEmpty());
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aPageOrAMissingFileIsAnError() {
        String page = server.serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String missing = server.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        for (String url : new String[]{page, missing}) {
            command("DOWNLOAD", url);
            runDownloads();
            Intent error = broadcasts.next(BROADCAST + "ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            // An HTML page is rejected by its content type and a missing file by its 404 status,
            // and each error message names that cause.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(url.equals(page) ? "text/html" : "404"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isFileCached(url));
        }
    }

    @Test
    public void cancelStopsADownloadThatIsRunning() {
        // Sends the first 1000 of 200000 bytes, then holds the rest until server.release is
        // counted down.
        String slow = server.serve("/slow.mp3", 200, "audio/mpeg", AUDIO_A, 1000);
        command("DOWNLOAD", slow);
        ServiceController<FileDownloader> downloader = runDownloads();
        // A PROGRESS broadcast shows that the download is running and stuck on the held bytes.
        broadcasts.next(DOWNLOADER + "PROGRESS");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getCacheItem(slow).status);
        service.cancelDownload(slow);
        // cancelDownload starts FileDownloader again. That intent goes to the downloader that is
        // already running, with the next start id, as Android would deliver it.
        downloader.withIntent(startedFor(FileDownloader.class).get(0)).startCommand(0, 2);
        // Lets the server send the rest, so the downloader's blocked read can return.
        server.release.countDown();
        assertEquals(slow, broadcasts.next(DOWNLOADER + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(slow).status);
        // count idles the looper once first, so a DOWNLOADED broadcast that was posted late would
        // have arrived by now.
        assertEquals(0, broadcasts.count(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void deleteRemovesACachedFile() {
        String a = server.serve("/a.mp3", 200, "audio/mpeg", AUDIO_B);
        String path = download(a);
        assertTrue(new File(path).exists());
        command("DELETE", a);
        assertEquals(path, broadcasts.next(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(a));

        // A delete that ends after the service is destroyed still clears the map that it leaves.
        String b = server.serve("/b.mp3", 200, "audio/mpeg", AUDIO_B);
        path = download(b);
        command("DELETE", b);
        // Destroying the service before DELETED is taken checks that the delete still completes
        // after onDestroy.
        controller.destroy();
        assertEquals(path, broadcasts.next(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // getCacheMap is static and keyed by the current file name that setUp set.
        assertFalse(AudioCacheService.getCacheMap("A").isFileCached(b));
    }
}
