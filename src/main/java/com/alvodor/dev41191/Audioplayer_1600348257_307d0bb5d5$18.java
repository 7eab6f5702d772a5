package com.alvodor.dev41191;

final class Audioplayer_1600348257_307d0bb5d5$18 implements Runnable
{
    final Audioplayer_1600348257_307d0bb5d5 outer;
    final AudioItem item;
    
    Audioplayer_1600348257_307d0bb5d5$18(final Audioplayer_1600348257_307d0bb5d5 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Same outcome as the track-info listener with no info: only title and URL are set. Unlike
     * there, access$5500 runs before the fields are filled.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1600348257_307d0bb5d5.access$5300(this.outer);
        Audioplayer_1600348257_307d0bb5d5.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        Audioplayer_1600348257_307d0bb5d5.access$5100(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
