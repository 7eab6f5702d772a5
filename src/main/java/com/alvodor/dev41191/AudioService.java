/*
 * Both static methods overwrite one volatile field, so whichever call came last wins and every
 * thread sees it.
 */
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

    /** Told of the playlist that an expansion built. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
