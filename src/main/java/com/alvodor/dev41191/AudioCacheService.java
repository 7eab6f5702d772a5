/*
 * Keeps an in-memory map of audio cache items for one current cache file, and coordinates helper
 * services that load, save, download into and update that map through intents and local
 * broadcasts. Callers bind to the service or send actions to onStartCommand; those requests become
 * service intents. The four inner receivers registered in onCreate turn the helpers' result
 * broadcasts back into map updates, resets of the in-progress names and AudioCache broadcasts for
 * the UI. A static table from file name to AudioCacheMap passes maps to and from the saver and
 * loader, whose intents carry only a file name. Status changes stamp lastChangeTime and finished
 * saves stamp lastSaveTime, so a save can be skipped when nothing changed, and a counter of
 * started downloads keeps the service in the foreground until they have all ended.
 */
package com.alvodor.dev41191;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheListener, so outside code can treat the service as a cache listener; the binder
 * returned from onBind wraps this instance for bound callers.
 */
public class AudioCacheService extends Service implements CacheListener {
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file whose map is held in cache. Empty means no file has been chosen yet:
     * SAVE_CACHE and LOAD_CACHE without a FILENAME extra then do nothing, and the first
     * setCurrentFile call merges into the target file instead of saving first.
     */
    private String currentFileName = "";
    /**
     * File name of the loader last started by startLoader; a second request for the same name is
     * dropped until a CANCELLED, FILE_NOT_FOUND, ERROR or matching LOADED broadcast resets it to
     * "".
     */
    private String loadingFileName;
    /**
     * A file waiting to be loaded once the running save ends; each saver result branch starts a
     * loader for it and clears it, and startLoader clears it when it starts that file directly.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in progress. startSaver skips a second save of the same name, and the saver
     * receiver accepts results only for this name before resetting it to "".
     */
    private String savingFileName;
    /**
     * Number of downloads that put the service in the foreground and have not yet ended. Each end
     * decrements it and clamps it at zero; on reaching zero the service saves if changed and
     * leaves the foreground.
     */
    private int foregroundCount;
    /**
     * URIs of downloads in flight, created on first add and set back to null when the last one is
     * removed, which is why isDownloading checks for null first.
     */
    private Set<String> downloadingKeys;
    /**
     * Compared with lastSaveTime by hasUnsavedChanges; stamped on each status change and after a
     * load or merge. For example, a change at 2000 after a save at 1500 means unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Optional extra status listener, called after the STATUS_CHANGE broadcast; when null it is
     * skipped.
     */
    private CacheListener.StatusListener listener;
    /**
     * In-process broadcast channel used for both sending results and registering the four
     * receivers; set in onCreate, before any receiver can fire.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance and by other classes through getCacheMap and
     * putCacheMap, and it keeps maps after the service is destroyed. Created lazily as a
     * ConcurrentHashMap because readers run outside this service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Passed to each map this service creates or adopts, so a deletion reported by a map becomes a
     * DELETED broadcast on success or an ERROR broadcast with a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean deleted) {
            if(deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Created when the instance is built; onCreate replaces it again if it is null or the shared
     * EMPTY map, then attaches statusListener.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
    /**
     * Stamps lastChangeTime before anything else so hasUnsavedChanges sees the change even if a
     * listener or broadcast receiver throws; then broadcasts and forwards to the optional
     * listener.
     */
    private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if(AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }

        }
    };

    /**
     * Null or empty names are ignored. A null map removes the entry, so putCacheMap("a", null)
     * unregisters "a", while putCacheMap("", m) has no effect. The table is created on the first
     * call with a usable name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null?cacheMaps.get(fileName):null;
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file could not be found
     * or has been merged away, under the key "notfound_" plus the name; mergeAndDeleteCache reads
     * the same key to skip it. apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences;
            if((preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) != null) {
                SharedPreferences.Editor editor;
                if((editor = preferences.edit()) != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }

        }
    }

    /**
     * Every call raises foregroundCount, and each download end lowers it. All calls use the same
     * notification id, so repeated calls replace the single download notification instead of
     * adding more.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands bound clients a new ServiceBinder around this instance on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind instead of onBind when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcaster, the notification channel and the four result receivers; later
     * methods rely on broadcaster and notificationManager being set here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; the id "audio_cache" must match the one
        // used in getNotificationBuilder. Low importance, no lights, vibration or badge, and
        // hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            (channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW)).setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Covers a cache field that was cleared or set to the shared EMPTY map, so the service
        // never starts without its own map.
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
        }

        this.cache.statusListener = this.statusListener;
        IntentFilter filter;
        // Each receiver is created and registered once, guarded by its null check; onDestroy
        // unregisters it and sets it back to null. The actions added to each filter are the ones
        // its onReceive branches on.
        if(this.downloaderReceiver == null) {
            (filter = new IntentFilter("com.example.dev41191.FileDownloader.broadcast.DOWNLOADED")).addAction("com.example.dev41191.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.dev41191.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.dev41191.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.dev41191.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.saverReceiver == null) {
            (filter = new IntentFilter("com.example.dev41191.AudioCacheSaver.broadcast.SAVED")).addAction("com.example.dev41191.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.dev41191.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver call for any non-empty
                // name goes ahead.
                this.savingFileName = "";
            }
        }

        if(this.loaderReceiver == null) {
            (filter = new IntentFilter("com.example.dev41191.AudioCacheLoader.broadcast.LOADED")).addAction("com.example.dev41191.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.dev41191.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.dev41191.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        // Listens for results of AudioCacheUpdater, which records downloads that finished while a
        // different cache file was current.
        if(this.updaterReceiver == null) {
            (filter = new IntentFilter("com.example.dev41191.AudioCacheUpdater.broadcast.SAVED")).addAction("com.example.dev41191.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.dev41191.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; each branch ends with START_NOT_STICKY. A DOWNLOAD or
     * DELETE action runs the same code as the public download and deleteCached methods.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.example.dev41191.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else {
            if(action.equals("com.example.dev41191.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.example.dev41191.extra.FILENAME");
                // Falls back to the current file when no name is given; if both are empty,
                // startSaver ignores the empty name and nothing is saved.
                if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }

                // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later
                // than lastSaveTime; without it the save always starts, subject to the guards in
                // startSaver.
                if(!intent.getBooleanExtra("com.example.dev41191.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveCache(fileName);
                }
            } else {
                if(action.equals("com.example.dev41191.AudioCache.action.LOAD_CACHE")) {
                    String fileName = intent.getStringExtra("com.example.dev41191.extra.FILENAME");
                    if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                        fileName = this.currentFileName;
                    }

                    // startLoader ignores an empty name and a name whose load is already running.
                    this.startLoader(fileName);
                    // START_NOT_STICKY, so the system does not restart the service with a null
                    // intent after killing it.
                    return START_NOT_STICKY;
                }

                if(!action.equals("com.example.dev41191.AudioCache.action.SET_ITEM")) {
                    // Missing boolean extras default to false, so a bare DOWNLOAD intent behaves
                    // like queueDownload plus the given URI.
                    if(action.equals("com.example.dev41191.AudioCache.action.DOWNLOAD")) {
                        this.download(intent.getStringExtra("com.example.dev41191.extra.FROM_URI"), intent.getBooleanExtra("com.example.dev41191.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.dev41191.extra.AUTOPLAY", false), intent.getParcelableExtra("com.example.dev41191.extra.AUTOPLAY_INTENT"));
                    } else if(action.equals("com.example.dev41191.AudioCache.action.DELETE")) {
                        // The boolean result of deleteCached is not reported back to the sender.
                        this.deleteCached(intent.getStringExtra("com.example.dev41191.extra.FROM_URI"));
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the map currently held in cache under the given name, which setCurrentFile uses to
     * write out the old file just before switching.
     */
    private void saveCache(String fileName) {
        this.startSaver(fileName, this.cache);
    }

    /**
     * Uses the current file name, so with no current file the empty name is rejected by startSaver
     * and nothing happens.
     */
    private void saveIfChanged() {
        if(this.hasUnsavedChanges()) {
            this.startSaver(this.currentFileName, this.cache);
        }

    }

    /**
     * Strictly later: a change stamped in the same millisecond as the last save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The map is registered in the static table before the saver starts, because the saver intent
     * carries only the file name. Starting a save for a different name replaces savingFileName,
     * after which results for the earlier name are ignored by the saver receiver. On Android O and
     * later a service started this way must call startForeground itself.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            saverIntent.putExtra("com.example.dev41191.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }

    }

    /**
     * A null set, as after the last download ends, means nothing is downloading.
     */
    final boolean isDownloading(String key) {
        return this.downloadingKeys != null && key != null && this.downloadingKeys.contains(key);
    }

    /**
     * Uses startService, not startForegroundService. The loader gets only the file name; the
     * LOADED branch of the loader receiver then picks up the map registered under that name.
     */
    final void startLoader(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.dev41191.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(loaderIntent);
            if(fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }

        }
    }

    /**
     * Four cases: an empty name does nothing; the same name as now does nothing; with a previous
     * file the old map is registered and saved under the old name, then the new file is adopted
     * without merging; with no previous file the items gathered so far are merged into the new
     * file's map. For example, going from "" to "a" merges, but going from "a" to "b" saves "a"
     * first.
     */
    public final void setCurrentFile(String fileName) {
        if(fileName.length() > 0) {
            if(this.cache != null) {
                if(fileName.equals(this.currentFileName)) {
                    return;
                }

                if(this.currentFileName != null && this.currentFileName.length() > 0) {
                    putCacheMap(this.currentFileName, this.cache);
                    this.saveCache(this.currentFileName);
                    this.switchCacheFile(fileName, false);
                    return;
                }

                this.switchCacheFile(fileName, true);
                return;
            }

            this.switchCacheFile(fileName, false);
        }

    }

    /**
     * Asks the loader to read another cache file so the loader receiver can merge the current map
     * into it and delete that file. Files marked not found are skipped, as is the current file.
     * loadingFileName is not set, so repeated calls each start a loader.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if(fileName.length() > 0) {
            boolean notFound = false;
            if(fileName.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }

            if(!notFound) {
                if(fileName.equals(this.currentFileName)) {
                    return;
                }

                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.dev41191.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.example.dev41191.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }

    }

    /**
     * If no map is registered under the name, a fresh empty map becomes current, is registered,
     * and a loader is started; when that loader reports LOADED for the current file, the receiver
     * calls this again with merge true, picking up whatever map is then registered under the name.
     * If a map is registered, it gets this service's listeners, takes in the current items when
     * merge is set, and becomes current.
     */
    private void switchCacheFile(String fileName, boolean merge) {
        AudioCacheMap map;
        if((map = getCacheMap(fileName)) == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.statusListener;
            putCacheMap(fileName, this.cache);
            this.startLoader(fileName);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusListener;
            if(merge && this.cache != null && map != this.cache) {
                map.mergeFrom(this.cache);
            }

            this.cache = map;
        }

        // Set in both branches after the map is chosen, so the download receiver's current-file
        // test matches the new map from here on.
        this.currentFileName = fileName;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first so no result broadcast can reach the service mid-teardown;
     * saver results for the final save are therefore not seen here. The final save still works
     * because the map is placed in the static table, which outlives the service. Listeners are
     * then cleared so the map no longer calls back into this instance, and cache becomes null,
     * which turns the item setters into no-ops.
     */
    @Override
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if(this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if(this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if(this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    /**
     * This and the three setters below forward to the current map and do nothing once onDestroy
     * has cleared cache.
     */
    public final void setItemBytes(String key, int bytes) {
        if(this.cache != null) {
            this.cache.setBytes(key, bytes);
        }

    }

    public final void setItemFlag(String key, boolean flag) {
        if(this.cache != null) {
            this.cache.setFlag(key, flag);
        }

    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if(this.cache != null) {
            this.cache.setStatus(key, status);
        }

    }

    public final void setItemBytesAndStatus(String key, int bytes, CacheItem.CacheStatus status) {
        if(this.cache != null) {
            this.cache.setBytesAndStatus(key, bytes, status);
        }

    }

    /**
     * This and the getters below return neutral defaults when cache is null: an empty string,
     * false, or CacheItem.empty().
     */
    public final String getCacheDirectory() {
        return this.cache != null?this.cache.getDirectory():"";
    }

    public final boolean isCached(String key) {
        return this.cache != null?this.cache.isCached(key):false;
    }

    public final boolean isFileCached(String key) {
        return this.cache != null?this.cache.isFileCached(key):false;
    }

    public final String getCachedPath(String key) {
        return this.cache != null?this.cache.getPath(key):"";
    }

    public final String getCacheKey(String key) {
        return this.cache != null?this.cache.getKey(key):"";
    }

    public final CacheItem getCacheItem(String key) {
        return this.cache != null?this.cache.getItem(key):CacheItem.empty();
    }

    /**
     * Starts a download with no overwrite and no autoplay and returns the same result as download.
     */
    public final boolean queueDownload(String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * The set is created on first use; adding a URI that is already present leaves it unchanged,
     * so the DOWNLOADING broadcast can add the same URI again safely.
     */
    private void addDownloading(String key) {
        if(this.downloadingKeys == null) {
            this.downloadingKeys = new ArraySet<>();
        }

        this.downloadingKeys.add(key);
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file present, or a
     * download was started; returns false with no map, an empty URI, or no network. Example: a
     * cached URI whose file was deleted from disk passes the first check, fails the exists test
     * and is downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(this.isDownloading(uri)) {
            return true;
        } else {
            if(this.cache != null && uri != null && uri.length() > 0) {
                if(!overwrite && this.cache.isFileCached(uri)) {
                    String cachedPath = this.cache.getPath(uri);
                    // A cache entry can outlive its file, so the path is checked on disk before
                    // reporting ALREADY_IN_CACHE and setting the status to READY.
                    if((new File(cachedPath)).exists()) {
                        this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        this.broadcastAlreadyCached(uri, cachedPath);
                        return true;
                    }
                }

                if(NetworkUtil.isAvailable()) {
                    this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    (new File(this.cache.getDirectory())).mkdirs();
                    // The temp path is stored in the map before the download starts, so TO_PATH is
                    // read back from the map and later path lookups point at the file being
                    // written.
                    String tempPath = this.cache.createTempPath(uri);
                    this.cache.setPath(uri, tempPath);
                    Intent downloadIntent;
                    (downloadIntent = new Intent(this, FileDownloader.class)).putExtra("com.example.dev41191.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.example.dev41191.extra.TO_PATH", this.cache.getPath(uri));
                    downloadIntent.putExtra("com.example.dev41191.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.example.dev41191.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current now; the download receiver
                    // compares this tag with currentFileName to spot downloads that finish after
                    // the user switched files.
                    downloadIntent.putExtra("com.example.dev41191.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    downloadIntent.putExtra("com.example.dev41191.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        downloadIntent.putExtra("com.example.dev41191.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the already-cached check above is skipped.
                    downloadIntent.putExtra("com.example.dev41191.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.example.dev41191.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    // Enters the foreground before the downloader starts, pairing this counter
                    // increment with the decrement made when the download ends, is cancelled or
                    // fails.
                    this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                    this.startService(downloadIntent);
                    this.addDownloading(uri);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Sends a CANCEL to the downloader only for items QUEUED or DOWNLOADING; the status and
     * counter changes happen when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if(this.cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status;
            if((status = this.cache.getStatus(uri)) == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent;
                (cancelIntent = new Intent("com.example.dev41191.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class)).putExtra("com.example.dev41191.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.example.dev41191.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.dev41191.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(cancelIntent);
            }

        }
    }

    /**
     * Requires a map, a non-empty URI, an available network and a cached file, otherwise returns
     * false. It returns true once these pass, even though the deletion result arrives later
     * through the callback.
     */
    public final boolean deleteCached(final String uri) {
        if(this.cache != null && uri != null && uri.length() > 0 && NetworkUtil.isAvailable() && this.cache.isFileCached(uri)) {
            final String path;
            // The callback may run after onDestroy has cleared this.cache, so it updates this map.
            final AudioCacheMap cacheMap = this.cache;
            if((path = this.cache.getPath(uri)) != null && path.length() > 0) {
                if((new File(path)).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if(deleted) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    })).execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    this.cache.setFlag(uri, false);
                    this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The status goes out as its enum name and the key under the FILE extra, the same extra the
     * error broadcasts use for the affected item.
     */
    final void broadcastStatusChange(final String key, CacheItem.CacheStatus status) {
        final Intent statusIntent;
        (statusIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.dev41191.extra.STATUS", status.name());
        statusIntent.putExtra("com.example.dev41191.extra.FILE", key);
        this.broadcaster.sendBroadcast(statusIntent);

    }

    /**
     * This and the following broadcast helpers go through LocalBroadcastManager, so only receivers
     * inside this app process see them; each adds CATEGORY_DEFAULT like the filters registered in
     * onCreate.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent downloadedIntent;
        (downloadedIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.dev41191.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.example.dev41191.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(downloadedIntent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent downloadingIntent;
        (downloadingIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.example.dev41191.extra.FROM_URI", uri);
        downloadingIntent.putExtra("com.example.dev41191.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(downloadingIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent deletedIntent;
        (deletedIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.dev41191.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.example.dev41191.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(deletedIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent;
        (loadedIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.dev41191.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(loadedIntent);
    }

    final void broadcastSaved(String fileName) {
        Intent savedIntent;
        (savedIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.example.dev41191.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(savedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent;
        (cancelledIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.dev41191.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(cancelledIntent);
    }

    final void broadcastAlreadyCached(String uri, String path) {
        Intent cachedIntent;
        (cachedIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.example.dev41191.extra.FROM_URI", uri);
        cachedIntent.putExtra("com.example.dev41191.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(cachedIntent);
    }

    /**
     * Sends an empty FILE extra so receivers can read the same extra as in broadcastErrorMessage
     * without a null check.
     */
    final void broadcastError() {
        Intent errorIntent;
        (errorIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.dev41191.extra.FILE", "");
        this.broadcaster.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent errorIntent;
        (errorIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.dev41191.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.example.dev41191.extra.FILE", uri);
        this.broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Built once and reused; setContentText and setProgress change this shared builder, so each
     * later build shows the last values set. Its channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Capacity argument passed to each AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles results from AudioCacheUpdater. SAVED sends the autoplay intent if requested and a
     * DOWNLOADED broadcast; for keys still tracked as downloading, all three actions also remove
     * the key and release one foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if("com.example.dev41191.AudioCacheUpdater.broadcast.SAVED".equals(action = intent.getAction())) {
                String key = intent.getStringExtra("com.example.dev41191.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.dev41191.extra.PATH");
                    if(intent.getBooleanExtra("com.example.dev41191.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.dev41191.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so a stale autoplay target
                                // does not stop the bookkeeping below.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only tracked keys lower the counter, so a result for a download this
                    // instance never counted cannot release another download's foreground hold.
                    if(AudioCacheService.this.isDownloading(key)) {
                        if(AudioCacheService.this.downloadingKeys != null) {
                            AudioCacheService.this.downloadingKeys.remove(key);
                            if(AudioCacheService.this.downloadingKeys.isEmpty()) {
                                AudioCacheService.this.downloadingKeys = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Example: with two downloads running the count is 2; the first to end
                        // leaves 1 and keeps the notification; the second brings it to 0, triggers
                        // saveIfChanged and removes the notification with stopForeground(true).
                        --AudioCacheService.this.foregroundCount;
                        if(AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if("com.example.dev41191.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.dev41191.extra.KEY");
                if(key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if(AudioCacheService.this.downloadingKeys != null) {
                        AudioCacheService.this.downloadingKeys.remove(key);
                        if(AudioCacheService.this.downloadingKeys.isEmpty()) {
                            AudioCacheService.this.downloadingKeys = null;
                        }
                    }

                    --AudioCacheService.this.foregroundCount;
                    if(AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("com.example.dev41191.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.dev41191.extra.KEY");
                if(key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if(AudioCacheService.this.downloadingKeys != null) {
                        AudioCacheService.this.downloadingKeys.remove(key);
                        if(AudioCacheService.this.downloadingKeys.isEmpty()) {
                            AudioCacheService.this.downloadingKeys = null;
                        }
                    }

                    --AudioCacheService.this.foregroundCount;
                    if(AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheSaver. Broadcasts for any name other than savingFileName are
     * ignored. Every matching result clears savingFileName and then starts a loader for the
     * pending file, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if("com.example.dev41191.AudioCacheSaver.broadcast.SAVED".equals(action = intent.getAction())) {
                String fileName = intent.getStringExtra("com.example.dev41191.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Stamped when the result arrives, so changes stamped before this moment count
                    // as saved by hasUnsavedChanges.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // startLoader clears pendingFileName itself when it matches; the next line
                        // clears it in the other cases too.
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if("com.example.dev41191.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.dev41191.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if("com.example.dev41191.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.dev41191.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheLoader, separating merge-and-delete loads started by
     * mergeAndDeleteCache from ordinary loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if("com.example.dev41191.AudioCacheLoader.broadcast.LOADED".equals(action = intent.getAction())) {
                String fileName = intent.getStringExtra("com.example.dev41191.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    if(intent.getBooleanExtra("com.example.dev41191.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // The merge needs the loader to have registered the loaded map under
                        // fileName; if none is found, nothing is merged or deleted and no LOADED
                        // broadcast is sent.
                        if(fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap loadedMap;
                            if((loadedMap = getCacheMap(fileName)) != null) {
                                if(loadedMap != null) {
                                    loadedMap.deleteListener = AudioCacheService.this.deleteListener;
                                    loadedMap.statusListener = AudioCacheService.this.statusListener;
                                    // The current items are merged into the loaded map, which then
                                    // becomes the current map and is registered under the current
                                    // file name, replacing the entry for the old map.
                                    if(loadedMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        loadedMap.mergeFrom(AudioCacheService.this.cache);
                                    }

                                    AudioCacheService.this.cache = loadedMap;
                                    putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                }

                                File cacheFile;
                                // The merged-away file lives in the app's private files directory
                                // under the same name; it is deleted in the background and the
                                // result is ignored.
                                String cachePath = (cacheFile = AudioCacheService.this.getFileStreamPath(fileName)).getAbsolutePath();
                                if(cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(cachePath);
                                }

                                // Marking the file not found stops mergeAndDeleteCache from
                                // loading it again, and the static entry under the old name is
                                // dropped.
                                markNotFound(AudioCacheService.this, fileName);
                                if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                merged = true;
                            }
                        }

                        if(merged) {
                            // Stamps a change so the next saveIfChanged writes the merged map
                            // under the current file name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if(fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.switchCacheFile(fileName, true);
                        if(fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if("com.example.dev41191.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.dev41191.extra.FILENAME");
                if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.example.dev41191.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.dev41191.extra.FILENAME");
                // A missing file during merge-and-delete is recorded so later calls skip it; for
                // an ordinary load the tracked name is cleared and a generic error is broadcast.
                if(intent.getBooleanExtra("com.example.dev41191.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("com.example.dev41191.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.dev41191.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.dev41191.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if(!mergeAndDelete) {
                    if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrentCache tells whether the download was tagged with
     * the current cache file; downloads tagged with another file are still handled here when their
     * URI is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.example.dev41191.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);

            if("com.example.dev41191.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.dev41191.extra.FROM_URI");
                // Marks the item DOWNLOADING and tracks the URI, which may already be tracked by
                // download; the add has no effect in that case.
                if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.isCached(uri))) {
                    String path = intent.getStringExtra("com.example.dev41191.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addDownloading(uri);
                    AudioCacheService.this.broadcastDownloading(uri, path);
                }
            }

            if("com.example.dev41191.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.dev41191.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(isCurrentCache || AudioCacheService.this.cache.isCached(uri)) {
                        String path = intent.getStringExtra("com.example.dev41191.extra.TO_PATH");
                        AudioCacheService.this.cache.setFlag(uri, true);
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        if(intent.getBooleanExtra("com.example.dev41191.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.dev41191.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the URI is removed below, because isDownloading checks the
                        // same set; a download from the current file releases its foreground count
                        // even if it was never tracked.
                        boolean releaseForeground = isCurrentCache || AudioCacheService.this.isDownloading(uri);
                        if(AudioCacheService.this.downloadingKeys != null) {
                            AudioCacheService.this.downloadingKeys.remove(uri);
                            if(AudioCacheService.this.downloadingKeys.isEmpty()) {
                                AudioCacheService.this.downloadingKeys = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if(releaseForeground) {
                            --AudioCacheService.this.foregroundCount;
                            if(AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if(!isCurrentCache) {
                        // A download tagged with another cache file is handed to
                        // AudioCacheUpdater, and one whose URI is also in the current map is
                        // recorded in both places. All three names must be non-empty.
                        String path = intent.getStringExtra("com.example.dev41191.extra.TO_PATH");
                        if(cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.dev41191.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Copies the downloader's extras, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, onto the updater intent, then sets the cache
                                // file, key and path explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.example.dev41191.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.example.dev41191.extra.KEY", uri);
                            updaterIntent.putExtra("com.example.dev41191.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.example.dev41191.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.dev41191.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.isCached(uri))) {
                    long progressBytes = intent.getLongExtra("com.example.dev41191.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.example.dev41191.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.example.dev41191.extra.TO_PATH");
                    // Show only the file name part of the target path
                    String fileName = "";
                    if(path != null) {
                        // '\' is checked only when there is no '/'. For example,
                        // "/files/abc.tmp" gives "abc.tmp", "a\b.mp3" gives "b.mp3", and "abc"
                        // stays "abc".
                        int separatorIndex = path.lastIndexOf('/');
                        if(separatorIndex < 0) {
                            separatorIndex = path.lastIndexOf('\\');
                        }

                        fileName = separatorIndex >= 0 ? path.substring(separatorIndex + 1) : path;
                    }

                    // The byte counts are cast to int for setProgress. Example: total 5,000,000
                    // and progress 1,250,000 give a bar a quarter full, with the file name from
                    // the path as text.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.example.dev41191.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.dev41191.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.isCached(uri))) {
                    // Marks the item CANCELLED; the foreground count is released for current-file
                    // downloads or tracked URIs, as in DOWNLOADED.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if(isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
                        if(AudioCacheService.this.downloadingKeys != null) {
                            AudioCacheService.this.downloadingKeys.remove(uri);
                            if(AudioCacheService.this.downloadingKeys.isEmpty()) {
                                AudioCacheService.this.downloadingKeys = null;
                            }
                        }

                        --AudioCacheService.this.foregroundCount;
                        if(AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if("com.example.dev41191.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.dev41191.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.isCached(uri))) {
                    // Marks the item ERROR and broadcasts the downloader's message with the URI
                    // when one is given, otherwise a generic error with an empty FILE extra.
                    AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String errorMessage;
                    if((errorMessage = intent.getStringExtra("com.example.dev41191.extra.ERROR_MESSAGE")) != null && errorMessage.length() > 0) {
                        Intent errorIntent;
                        (errorIntent = new Intent()).setAction("com.example.dev41191.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.dev41191.extra.ERROR_MESSAGE", errorMessage).putExtra("com.example.dev41191.extra.FILE", uri);
                        AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Same release as for DOWNLOADED and CANCELLED, so a failed download still
                    // lets the service leave the foreground and save.
                    if(isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
                        if(AudioCacheService.this.downloadingKeys != null) {
                            AudioCacheService.this.downloadingKeys.remove(uri);
                            if(AudioCacheService.this.downloadingKeys.isEmpty()) {
                                AudioCacheService.this.downloadingKeys = null;
                            }
                        }

                        --AudioCacheService.this.foregroundCount;
                        if(AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }
}
