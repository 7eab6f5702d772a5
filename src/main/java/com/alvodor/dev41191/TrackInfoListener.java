/*
 * Callback for a track-info read; implementations must handle null.
 */
package com.alvodor.dev41191;

/**
 * Gets a track's info once it is read; null when nothing was read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
