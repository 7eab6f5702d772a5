/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued intent at
 * a time on a worker thread and reporting each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so the static
 * isLoading, isExpanding, isSaving and getStatus helpers can read progress from other components.
 * A successfully loaded or expanded playlist becomes the static currentPlaylist, which expand and
 * save work on, so those actions need an earlier load or a setCurrentPlaylist call. Cancel
 * requests are handled in onStartCommand so they can reach a loader or expander that is already
 * running.
 */
package com.alvodor.dev41191;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591132838_9686db03e8_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.example.dev41191.Audioplayer_1591132838_9686db03e8.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.dev41191.PlaylistManager";
    /**
     * One day in milliseconds (1000 × 60 × 60 × 24 = 86,400,000), used when a load intent carries
     * no max age extra.
     */
    private static final Long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24L;

    public static final String ACTION_LOAD = PREFIX+".action.LOAD";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND = PREFIX+".action.EXPAND";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";
    public static final String ACTION_CANCEL = PREFIX+".action.CANCEL";
    public static final String ACTION_SAVE = PREFIX+".action.SAVE";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = PREFIX+".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+".PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+".ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+".PLAYLIST_SAVED";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";

    /**
     * The preferences file reuses PREFIX as its name and holds a single STATUS entry storing a
     * PlaylistStatus name.
     */
    private static final String SHARED_PREFERENCES = PREFIX;
    private static final String SHARED_PREFERENCE__STATUS = "STATUS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile, like
     * the fields below.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this flag is never cleared, so every later intent handled by the same service
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last: loadPlaylist creates one to read and savePlaylist
     * creates one to write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with the static
     * accessors below.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591132838_9686db03e8_PlaylistManager() {
        super("Audioplayer_1591132838_9686db03e8_PlaylistManager");
    }

    /** Builds an intent that loads the given playlist file regardless of its age. */
    static Intent newLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591132838_9686db03e8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy on the worker thread. The cancel intent is queued afterwards
     * too, but onHandleIntent matches no branch for it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Lets the service stop once queued work ends.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; for example, a file written
                // 90,000,000 ms ago then counts as STALE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because a cancel can arrive while read() runs; an
                    // expander left over from an earlier expand also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                            broadcastPlaylist(playlist, filename);
                    } else {
                        // EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the static field can be replaced by other code without
                // affecting this request.
                final Playlist albumPlaylist = currentPlaylist;
                if (albumPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = albumPlaylist.id;
                    // Each id must name a string array resource, because expandPlaylist passes
                    // them straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                    // An empty filename turns saving off; otherwise the boolean extra decides,
                    // defaulting to false.
                    boolean saveAfterExpanding = (!"".equals(
                    filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, albumPlaylist.id);
                    } else if (albumPlaylist != null) {
                        playlist = expandPlaylist(albumPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A cancel that came before expanding was reported above.
                    if (!cancelled && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The broadcast id is read from the new currentPlaylist, so receivers see
                        // the expanded playlist's id.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override public void onDestroy() {
        // While saving, the loader field holds the writer built by savePlaylist, so it is left
        // alone to let the write finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isStarted())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends the current status name, so callers set the failure status first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reports ERROR_SAVING without writing when either the playlist or the filename is missing.
     * IOException from the write also ends in ERROR_SAVING; on success the status becomes SAVED
     * and a saved broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel or onDestroy acts on this writer
            // instead of the last reader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    public static String getPrefix() {
        // Adds a trailing dot, so callers can append their own names to build keys under this
        // prefix.
        return PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
        currentPlaylist = theCurrentPlaylist;
    }

    /**
     * EXPANDING also counts as loading, so callers see the whole load-then-expand sequence as one
     * busy period.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // Returns true for EXPANDING as well as SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context and
     * reflects the last status written. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCE__STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCE__STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Also saves the status in the shared preferences. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFERENCE__STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a getStatus call made right after setStatus
                // returns finishes sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Builds a track-level playlist from four parallel string arrays and copies the album's
     * artist, artwork, description and genre onto it. The expander is stored in the field before
     * building, so a cancel from onStartCommand can reach it. Returns null when resources are
     * unavailable.
     */
    private Playlist expandPlaylist(Playlist albumPlaylist,
                                int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources = getResources();
        if (resources != null) {
            expander = new Playlist.PlaylistExpander(albumPlaylist.id, albumPlaylist.title );
            if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.artist = albumPlaylist.artist;
                expander.artworkUri = albumPlaylist.artworkUri;
                expander.description = albumPlaylist.description;
                expander.genre = albumPlaylist.genre;
                return expander.setTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return null;
    }

    /**
     * Returns the playlist only when the read succeeds and the file is fresh enough. Otherwise it
     * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in the status, which the caller
     * sends in its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent in read() does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled load returns null and leaves the status unchanged. Content that
                // can't be read returns null with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the loaded broadcast goes
                        // out from the caller.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets currentPlaylist before sending the broadcast, so a receiver that calls
     * getCurrentPlaylist gets the playlist whose id is in the broadcast.
     */
    private void broadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }
}
