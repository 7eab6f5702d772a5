/*
 * Runs when a track-info read takes too long. It fills the outer activity's track fields from the
 * item alone and shows dialog 2 as if no info had been found.
 */
package com.alvodor.dev41191;

final class TrackInfoTimeout implements Runnable
{
    final Audioplayer_1600348257_307d0bb5d5 outer;
    final AudioItem item;
    
    TrackInfoTimeout(final Audioplayer_1600348257_307d0bb5d5 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Same outcome as the track-info listener with no info: only title and URL are set. Unlike
     * there, removeTrackInfoDialog runs before the fields are filled.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1600348257_307d0bb5d5.cancelTrackInfoTimeout(this.outer);
        Audioplayer_1600348257_307d0bb5d5.removeTrackInfoDialog(this.outer);
        this.outer.trackTitle = this.item.title;
        // The metadata fields are blanked rather than left as they were, so a previous track's
        // artist, album or genre never appears.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        Audioplayer_1600348257_307d0bb5d5.dropTrackInfoRequest(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
