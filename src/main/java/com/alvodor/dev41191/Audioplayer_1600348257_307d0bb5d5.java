/*
 * Builds a grid of the current playlist's tracks, starts and binds AudioCacheService, and starts
 * the playlist manager's load of the saved playlist, expanding the resource album when none loads.
 * A tap hands the track to a Downloader through the bound cache service. A long press reads
 * metadata on a background thread and delivers the answer through the main-thread handler, guarded
 * by a token and a timeout. Dialog 3 is the loading spinner and dialog 2 the track info.
 */
package com.alvodor.dev41191;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player: lists its playlist's tracks in a grid; a tap downloads a track into the audio cache,
 * a long press shows its track info.
 */
public class Audioplayer_1600348257_307d0bb5d5 extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    private static final long TRACK_INFO_TIMEOUT_MILLISECS = 15000L;

    /**
     * Cleared when each download starts; showDownloadResult shows it when a download ends without
     * a path.
     */
    String lastStatusMessage;
    /**
     * Read by onCreateDialog when it builds dialog 2; null or empty fields are left out.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    boolean trackInfoLoaded;

    /**
     * Runs the info timeout and every background answer on the main thread, where trackInfoRequest
     * and cacheService are also read and written.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private AudioCacheService cacheService;
    private Runnable trackInfoTimeout;
    /** The track info read whose answer is awaited; a read that is no longer this one is dropped. */
    private Object trackInfoRequest;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the action is the manager's broadcast prefix plus
            // PLAYLIST_NOT_LOADED; both LOADED and EXPANDED replace the whole track list.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandAlbum();
            } else {
                tracks.clear();
                tracks.addAll(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // cacheService stays null until this runs; downloads before then fail at once, and
            // info reads use the url.
            cacheService.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.span_count)));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        IntentFilter filter = new IntentFilter(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load below starts, so the playlist broadcast that answers it
        // cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent cacheIntent = new Intent(this, AudioCacheService.class);
        // Started as well as bound, so the cache service keeps running after onDestroy unbinds it,
        // until it is stopped.
        startService(new Intent(cacheIntent).setAction("com.example.dev41191.AudioCache.action.START"));
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.loadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // Removes the pending timeout and any background answer already posted, so none of them
        // runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** With no saved playlist, the album from the app's resources is expanded and saved. */
    private void expandAlbum() {
        // The album becomes the current playlist at once; the EXPAND request carries the track
        // arrays' resource IDs, not their contents, plus the file to save to.
        Playlist album = new Playlist(getString(R.string.album_id), getString(R.string.album_title));
        album.description = getString(R.string.album_description);
        album.artworkUri = getString(R.string.album_artwork_uri);
        album.artist = getString(R.string.album_artist);
        album.genre = getString(R.string.album_genre);
        Audioplayer_1600348257_307d0bb5d5_PlaylistManager.setCurrentPlaylist(album);
        String extra = Audioplayer_1600348257_307d0bb5d5_PlaylistManager.EXTRA_PREFIX;
        startService(new Intent(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1600348257_307d0bb5d5_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.album_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.album_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.album_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.album_track_types)
                .putExtra(Audioplayer_1600348257_307d0bb5d5_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    private void download(AudioItem item) {
        lastStatusMessage = null;
        // A null cacheService is passed on, and Downloader then fails the download at once.
        new Downloader(this, item.url, new TrackDownloadListener(this, item)).start(cacheService);
    }

    /** Tells the user where the download was saved, or why it was not. */
    static void showDownloadResult(Audioplayer_1600348257_307d0bb5d5 activity, AudioItem item, DownloadResult result) {
        // A saved path wins, then the last status message, then the generic failure text; a result
        // with a null path while lastStatusMessage is set shows that message.
        String message = result.path != null ? activity.getString(R.string.download_saved, result.path)
                : activity.lastStatusMessage != null ? activity.lastStatusMessage
                : activity.getString(R.string.download_failed);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /** Reads the track's metadata off the main thread while dialog 3 shows. */
    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        // A new token is made for each request, and the old timeout is cancelled before the field
        // is overwritten, after which it could no longer be removed. So a second long press drops
        // the first read's late answer and restarts the 15 second timeout.
        Object request = trackInfoRequest = new Object();
        cancelTrackInfoTimeout(this);
        trackInfoTimeout = new TrackInfoTimeout(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
        // The cached path is looked up here on the main thread; an uncached track, or one read
        // while unbound, is read from its url.
        String path = cacheService != null && cacheService.isFileCached(item.url) ? cacheService.getCachedPath(item.url) : null;
        new Thread(() -> {
            Runnable answer;
            try {
                TrackInfo trackInfo = readTrackInfo(path, item.url);
                answer = () -> listener.onTrackInfo(trackInfo);
            } catch (IOException | RuntimeException e) {
                answer = () -> {
                    cancelTrackInfoTimeout(this);
                    dropTrackInfoRequest(this);
                    new TrackInfoFailure(this).run();
                };
            }
            Runnable result = answer;
            handler.post(() -> {
                // The comparison runs on the main thread, where the token is set, so an answer for
                // a replaced or dropped request is discarded.
                if (request == trackInfoRequest) {
                    result.run();
                }
            });
        }).start();
    }

    /** From the cached file when there is one, else the url; null when it holds none of them. */
    private static TrackInfo readTrackInfo(String path, String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null) {
                retriever.setDataSource(path);
            } else {
                // A URL source takes request headers; none are sent.
                retriever.setDataSource(url, new HashMap<>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // The result is null only when all three are missing; a file with just a genre gives a
            // TrackInfo with null artist and album.
            return artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
        } finally {
            // Released on every path, including a failed setDataSource.
            retriever.release();
        }
    }

    /** Stops the pending track info read, so a late answer is dropped. */
    static void dropTrackInfoRequest(Audioplayer_1600348257_307d0bb5d5 activity) {
        activity.trackInfoRequest = null;
    }

    /** Cancels the pending track info timeout. */
    static void cancelTrackInfoTimeout(Audioplayer_1600348257_307d0bb5d5 activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    /** Drops the old dialog 2, so it is built from the new track fields. */
    static void removeTrackInfoDialog(Audioplayer_1600348257_307d0bb5d5 activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
            StringBuilder text = new StringBuilder();
            // Joins the non-empty fields with line breaks: a title A, a null artist and album B
            // give A, a newline, then B.
            for (String field : new String[]{trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl}) {
                if (field != null && !field.isEmpty()) {
                    text.append(text.length() > 0 ? "\n" : "").append(field);
                }
            }
            return new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind, since a recycled view would otherwise act on the
            // item it showed before.
            holder.itemView.setOnClickListener(view -> download(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
