/*
 * Marks one entry downloaded in a named cache file, from the IntentService worker thread. It takes
 * the map AudioCacheService has registered for that name, else the saved file, else a new empty
 * map. It then changes the entry, writes the whole map back and broadcasts the outcome with KEY
 * attached.
 */
package com.alvodor.dev41191;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks the item
 * KEY downloaded to PATH in AUDIO_CACHE_FILENAME and writes the file back, then reports SAVED or
 * ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.dev41191.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = "com.example.dev41191.extra.KEY";
    private static final String EXTRA_PATH = "com.example.dev41191.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.example.dev41191.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.dev41191.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored without any broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.dev41191.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result;
        try {
            // A map that is still registered under the file's name stays in step with the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map; other read failures reach the outer
                    // catch and send ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // KEY is used as the map's URI. setFlag may evict older flagged entries and delete
            // their files; on a map read here or newly built, no delete listener hears of it.
            // setStatus then tells any status listener.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, fileName);
            // SAVED passes on the path and the caller's AUTOPLAY flag and pending intent
            // unchanged.
            result = new Intent("com.example.dev41191.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(EXTRA_PATH, path)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    .putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = new Intent("com.example.dev41191.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_KEY, key));
    }
}
