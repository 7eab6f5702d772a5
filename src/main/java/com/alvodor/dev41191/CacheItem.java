/*
 * empty() builds a new default item on each call, so changing it changes no map; new items start
 * READY, unflagged and at zero bytes.
 */
package com.alvodor.dev41191;

/**
 * One entry of an AudioCacheMap: its file-safe key, the path of its file, its size, whether the
 * file is cached (flag) and its download status.
 */
public final class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String key = "";
    String path = "";
    int bytes;
    boolean flag;
    CacheStatus status = CacheStatus.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
