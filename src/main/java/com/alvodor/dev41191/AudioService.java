package com.alvodor.dev41191;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Told of the album playlist that was expanded. */
    static void onPlaylistExpanded(Playlist album) {
        playlist = album;
    }
}
