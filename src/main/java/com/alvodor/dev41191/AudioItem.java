/*
 * An immutable holder whose fields are fixed at construction; the player shows title and downloads
 * from url.
 */
package com.alvodor.dev41191;

/**
 * One track of a playlist.
 */
public final class AudioItem {
    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
