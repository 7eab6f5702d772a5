/*
 * Immutable holder for the artist, album and genre read from one track, handed to a
 * TrackInfoListener.
 */
package com.alvodor.dev41191;

/**
 * What the track's own metadata says of it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
