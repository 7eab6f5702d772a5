/*
 * AudioCacheMap calls the nested StatusListener after each status change, outside its lock.
 */
package com.alvodor.dev41191;

/**
 * Implemented by what listens to an audio cache.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
