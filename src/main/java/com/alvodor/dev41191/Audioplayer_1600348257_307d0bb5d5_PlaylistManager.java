/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources and saves it back to a file, all on its worker thread, one queued intent
 * at a time. Results go out as local broadcasts. Each step records a status in a volatile field
 * and in SharedPreferences, so the static helpers such as readStatus can ask for it from any
 * component. The playlist lives in a static field: a load sets it, an expand reads it and replaces
 * it, and a save writes it, so an expand or save needs an earlier successful load. Cancel intents
 * are seen in onStartCommand, so they can flag the running loader or expander while onHandleIntent
 * is still busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1600348257_307d0bb5d5_PlaylistManager extends IntentService {
    /**
     * Both the action names and the broadcast names are built on this prefix. getActionPrefix
     * returns it to other classes.
     */
    private static final String ACTION_PREFIX =
            "com.example.dev41191.Audioplayer_1600348257_307d0bb5d5.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String EXTRA_PREFIX = "com.example.dev41191.PlaylistManager.extra.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses one day (86400000 ms). A value of 0 turns off
     * the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_RES_ID_FILES = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_RES_ID_TITLES = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_RES_ID_DESCRIPTIONS = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_RES_ID_TRACK_TYPES = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String SHARED_PREF_NAME = "com.example.dev41191.Audioplayer_1600348257_307d0bb5d5.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so the loaded playlist outlives each service instance. IntentService stops itself
     * once its queue is empty, and the next start sees the same playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     * setStatus keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audioplayer_1600348257_307d0bb5d5_PlaylistManager() {
        super("Audioplayer_1600348257_307d0bb5d5_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, so the file is accepted however old its timestamp is.
     * The caller still has to start the service with this intent.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1600348257_307d0bb5d5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playList) {
        Audioplayer_1600348257_307d0bb5d5_PlaylistManager.currentPlaylist = playList;
    }

    /**
     * Returns a playlist only when the read succeeds, is not cancelled and passes the age check.
     * Every other path returns null. Each path except cancellation records why in the status.
     * Example: maxAgeMS 86400000 and a file timestamp 90000000 ms ago give ageMS above the limit,
     * so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playList = null;

        // Kept in a field so that onStartCommand and onDestroy can set its cancelMode while read
        // is running.
        loader = new Playlist.PlaylistLoader();

        try {
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            long ageMS = now - loader.timestamp;
            if (loader.isCancelled()) {
                // Cancelled; the caller reports it.
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else if ((maxAgeMS > 0) && (ageMS < 0 || ageMS > maxAgeMS)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playList = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent stores it as
                // current and broadcasts.
                AudioService.onPlaylistLoaded(playList);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playList;
    }

    /**
     * Reads the persisted status, not the field, so callers outside this service instance get the
     * last value setStatus wrote.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string doesn't name a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(SHARED_PREF_KEY_STATUS)) {
                String name = settings.getString(SHARED_PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to its next step.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
     * broadcast. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playList, String filename) {
        if ((playList == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy sees this loader. While the status is SAVING,
            // onDestroy leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playList);
            if ((loader == null)) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_PLAYLIST_SAVED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus with the error kind
     * first. Filename and ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent().setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast. The service lifecycle calls onCreate before
        // onStartCommand and before onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the read so that isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                Playlist loadedPlaylist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled if any of three sources says so: the service
                    // flag, the loader's cancel mode, or an expander left over from earlier work.
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent()
                                        .setAction(BROADCAST_PLAYLIST_LOADED)
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist and no cancellation. EXTRA_STATUS carries the reason
                            // loadPlaylist recorded: NOT_FOUND, STALE or ERROR_LOADING.
                            localBroadcastManager.sendBroadcast(new Intent()
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(EXTRA_STATUS, status.name())
                                    .putExtra(EXTRA_FILENAME, filename));
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist and four string-array resource IDs: files,
                // titles, descriptions and track types.
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                String filename = null;
                String currentPlaylistID = null;
                Playlist expandedPlayList = null;
                if (currentPlaylist != null) {
                    currentPlaylistID = currentPlaylist.id;
                    filesResID = intent.getIntExtra(EXTRA_RES_ID_FILES, 0);
                    titlesResID = intent.getIntExtra(EXTRA_RES_ID_TITLES, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_RES_ID_DESCRIPTIONS, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_RES_ID_TRACK_TYPES, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. If the flag is set, savePlaylist
                    // then gets null and reports ERROR_SAVING after the expand.
                    saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancel that arrived before this intent was taken off the queue is reported at
                // once, and the resources are never read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            // All four IDs are needed. getStringArray throws
                            // Resources.NotFoundException for an ID that doesn't exist, and 0 is
                            // the default when an extra is missing.
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            // The expander's constructor takes only ID and title, so the rest of
                            // the metadata is copied over by hand.
                            expander.description = currentPlaylist.description;
                            expander.artworkUri = currentPlaylist.artworkUri;
                            expander.artist = currentPlaylist.artist;
                            expander.genre = currentPlaylist.genre;
                            expandedPlayList =
                                    expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that came before expanding was reported above.
                if (!cancelled && (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                } else if (expandedPlayList != null) {
                    // On success the status is recorded and AudioService is told first. Then the
                    // expanded playlist replaces the current one and its ID is broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlayList);
                    if (expandedPlayList != null) {
                        Intent broadcastIntent = new Intent()
                                .setAction(BROADCAST_PLAYLIST_EXPANDED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlayList);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlayList.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread, so the status goes EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlayList, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If none has been loaded, savePlaylist gets
                // null and reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy that readStatus
     * reads never drift apart.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(SHARED_PREF_KEY_STATUS, status);
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile,
     * like the loader and expander below.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    public void onDestroy() {
        // A loader that may be writing a save is not cancelled, so the write can finish. Loading
        // is cancelled whenever the status is anything other than SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning())) {
            // As long as we're not saving, we can cancel loading and expanding.
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            // We still need to cancel expanding even when saving.
            expander.cancel();
        }
        super.onDestroy();
    }
}
