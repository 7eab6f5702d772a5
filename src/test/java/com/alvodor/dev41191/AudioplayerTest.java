/*
 * Robolectric tests of the player activity end to end. setUp builds an AudioCacheService and
 * registers its binder so the activity's bindService reaches it. start() launches the activity,
 * delivers the service's first start command, idles the main looper, then runs the cache loader
 * and playlist manager work that the launch queued. Tests that need particular tracks write a
 * saved playlist first, then read their results from the RecyclerView, toasts and dialogs.
 */
package com.alvodor.dev41191;

import static com.alvodor.dev41191.TestSupport.app;
import static com.alvodor.dev41191.TestSupport.runStarted;
import static com.alvodor.dev41191.TestSupport.startedFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The player activity, started as Android starts it, with the services it starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Without this mapping, Robolectric's bindService would not connect the activity to this
        // service instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    private RecyclerView start() {
        Audioplayer_1600348257_307d0bb5d5 activity = Robolectric.buildActivity(Audioplayer_1600348257_307d0bb5d5.class).setup().get();
        // Robolectric only records the activity's startService call, so the test delivers that
        // first intent to the controller itself.
        cache.withIntent(startedFor(AudioCacheService.class).get(0)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(AudioCacheLoader.class);
        runStarted(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.class);
        // The list is taken as the first child of the content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The titles that the list shows once it holds the given number of tracks. */
    private static List<String> titles(RecyclerView list, int count) {
        // This waits for the adapter to report the count, then lets the main looper run for 100 ms
        // so the rows are laid out before their text is read.
        TestSupport.await(() -> list.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static void savePlaylist(String... urls) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        for (int i = 0; i < urls.length; i++) {
            // Tracks are titled by index, starting at Track 0, which is what the tests assert.
            playlist.tracks.add(new AudioItem(urls[i], "Track " + i, "", "audio/mpeg"));
        }
        // The file is written with the loader the app itself uses, so the activity finds it as its
        // saved playlist.
        new Playlist.PlaylistLoader(playlist).write(app(), Audioplayer_1600348257_307d0bb5d5.PLAYLIST_FILE);
    }

    @Test
    public void firstStartListsTheExpandedResourcePlaylistInAnAdaptiveGrid() {
        RecyclerView list = start();
        // With no saved file, the titles come from the expanded resource playlist, which is then
        // saved; the test waits for that file.
        runStarted(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.class);
        assertEquals(List.of("Morning", "Noon", "Night"), titles(list, 3));
        TestSupport.await(() -> app().getFileStreamPath(Audioplayer_1600348257_307d0bb5d5.PLAYLIST_FILE).exists());
        // 320 pixels wide, a grid width of 160 and a default of one span: two columns of 160.
        assertEquals(320, list.getWidth());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Attached again, the list works out the same count.
        ViewGroup content = (ViewGroup) list.getParent();
        content.removeView(list);
        content.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingATrackDownloadsItIntoTheCache() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            byte[] audio = "ID3 audio".getBytes();
            // One URL serves audio with status 200 and the other a 404 with an empty body, so the
            // first tap succeeds and the second fails.
            savePlaylist(server.serve("/t.mp3", 200, "audio/mpeg", audio), server.serve("/gone.mp3", 404, "audio/mpeg", new byte[0]));
            RecyclerView list = start();
            assertEquals(List.of("Track 0", "Track 1"), titles(list, 2));

            list.getChildAt(0).performClick();
            runStarted(FileDownloader.class);
            TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
            // The success toast must name the path the cache service recorded, and that file must
            // hold exactly the served bytes.
            String path = cache.get().getCachedPath(server.url("/t.mp3"));
            assertEquals(app().getString(R.string.download_saved, path), ShadowToast.getTextOfLatestToast());
            assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));

            list.getChildAt(1).performClick();
            runStarted(FileDownloader.class);
            // The second toast, for the failure, carries the HTTP status in its text.
            TestSupport.await(() -> ShadowToast.shownToastCount() == 2);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"));
        }
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        String[] urls = {"https://audio.invalid/tagged.mp3", "https://audio.invalid/plain.mp3", "https://audio.invalid/broken.mp3"};
        // Metadata is keyed by data source: the first URL gets artist, album and genre, the second
        // gets none, and reading the third throws.
        DataSource tagged = DataSource.toDataSource(urls[0], new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[2], new HashMap<>()), new IllegalArgumentException());
        savePlaylist(urls);
        RecyclerView list = start();
        titles(list, 3);

        list.getChildAt(0).performLongClick();
        // A progress dialog shows at once while the info is read, then the info dialog replaces
        // it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TestSupport.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The info message joins the title, the three tags and the URL with newlines.
        assertEquals(String.join("\n", "Track 0", "Artist", "Album", "Genre", urls[0]), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        list.getChildAt(1).performLongClick();
        TestSupport.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // With no tags, the message holds only the title and the URL.
        assertEquals("Track 1\n" + urls[1], shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        list.getChildAt(2).performLongClick();
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A metadata exception ends in the failure toast instead of an info dialog.
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
