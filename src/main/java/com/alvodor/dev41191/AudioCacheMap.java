/*
 * Tracks cache entries per URI in insertion order, and evicts the oldest flagged entries whenever
 * more than capacity of them are flagged. Every touch of the item map holds this object's lock,
 * while file deletion and listener calls come after the lock is released. read and write move the
 * whole map to and from a one-line JSON array in the app's private files.
 */
package com.alvodor.dev41191;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by URI, oldest first. Past its capacity of cached files it drops the oldest ones,
 * deleting each file and reporting it through deleteListener. Saved as JSON by AudioCacheSaver.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Callers copy these to a local before the null check, so a listener cleared on another thread
     * cannot fail the call.
     */
    volatile CacheListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The app's cache directory: Android points java.io.tmpdir at it for each app. */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The file-safe key that names the URI's file. */
    String getKey(String uri) {
        // The same URI always gives the same key, made only of hex digits and hyphens.
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
    }

    String createTempPath(String uri) {
        return new File(getDirectory(), getKey(uri) + ".tmp").getPath();
    }

    /**
     * Finds or creates the URI's item; a new one goes last in the order, so it is the last to be
     * evicted.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.key = getKey(uri);
            items.put(uri, item);
        }
        return item;
    }

    synchronized void setBytes(String uri, int bytes) {
        item(uri).bytes = bytes;
    }

    void setFlag(String uri, boolean flag) {
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        synchronized (this) {
            item(uri).flag = flag;
            int cached = 0;
            for (CacheItem item : items.values()) {
                cached += item.flag ? 1 : 0;
            }
            // Walks from the oldest item, removing flagged ones until the count is back at
            // capacity and passing over unflagged ones. With capacity 2 and flagged A, B and C,
            // flagging D counts 4, so A and B go; a count above capacity means enough flagged
            // items remain ahead.
            for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); cached > capacity; ) {
                Map.Entry<String, CacheItem> entry = it.next();
                if (entry.getValue().flag) {
                    it.remove();
                    evicted.put(entry.getKey(), entry.getValue());
                    cached--;
                }
            }
        }
        // Files are deleted and reported outside the lock, so other threads never wait on this
        // work.
        for (Map.Entry<String, CacheItem> entry : evicted.entrySet()) {
            String path = entry.getValue().path;
            boolean deleted = new File(path).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(entry.getKey(), path, deleted);
            }
        }
    }

    void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    void setBytesAndStatus(String uri, int bytes, CacheItem.CacheStatus status) {
        // These are two separate lock holds, so a reader can see the new size with the old status.
        setBytes(uri, bytes);
        setStatus(uri, status);
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isFileCached(String uri) {
        return getItem(uri).flag;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a fresh default item that is not stored, so reading never adds an
        // entry.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /** Folds in the other map's items; where both have a URI, the other's item wins. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        // The other map is copied under its own lock alone, then this one is updated under its
        // lock, so the two locks are never held together. Existing keys keep their place in the
        // order; new keys go last.
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(merged);
        }
    }

    /** Writes the map to the cache file in the app's files. */
    void write(Context context, String fileName) throws IOException, JSONException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a cache file from the app's files; a missing one throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            // toJson writes the array without line breaks, so the first line holds the whole map.
            String line = in.readLine();
            if (line == null) {
                throw new JSONException("Empty cache file " + fileName);
            }
            return fromJson(line);
        }
    }

    private synchronized String toJson() throws JSONException {
        JSONArray json = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                    .put("bytes", item.bytes).put("flag", item.flag).put("status", item.status.name()));
        }
        return json.toString();
    }

    private static AudioCacheMap fromJson(String text) throws JSONException {
        // Items are added in file order, so the eviction order survives a save and load; a
        // repeated uri updates one item, and an unknown status name makes valueOf throw
        // IllegalArgumentException.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        JSONArray json = new JSONArray(text);
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.getJSONObject(i);
            CacheItem item = map.item(entry.getString("uri"));
            item.path = entry.getString("path");
            item.bytes = entry.getInt("bytes");
            item.flag = entry.getBoolean("flag");
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
        }
        return map;
    }
}
