/*
 * Turns the track info read for one playlist item into the outer activity's track-detail fields,
 * which dialog 2 then displays.
 */
package com.alvodor.dev41191;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Audioplayer_1600348257_307d0bb5d5 outer;
    final AudioItem item;
    
    TrackInfoLoadedListener(final Audioplayer_1600348257_307d0bb5d5 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Fills the track fields from the fetched info, marks them loaded, then shows dialog 2 in
     * place of dialog 3.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        this.outer.removeDialog(3);
        // The timeout is cancelled before any field is set; this path and the timeout path both
        // end by showing dialog 2.
        Audioplayer_1600348257_307d0bb5d5.cancelTrackInfoTimeout(this.outer);
        // The title and URL always come from the playlist item, never from the metadata.
        this.outer.trackTitle = this.item.title;
        // A null result clears artist, album and genre, so values from an earlier track never
        // remain.
        if (trackinfo != null) {
            this.outer.trackArtist = trackinfo.artist;
            this.outer.trackAlbum = trackinfo.album;
            this.outer.trackGenre = trackinfo.genre;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        // No comment is taken from the metadata, so it is always blank.
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        Audioplayer_1600348257_307d0bb5d5.dropTrackInfoRequest(this.outer);
        // trackInfoLoaded is set only after every field has been written.
        this.outer.trackInfoLoaded = true;
        Audioplayer_1600348257_307d0bb5d5.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
