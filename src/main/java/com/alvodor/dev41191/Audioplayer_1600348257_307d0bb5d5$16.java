package com.alvodor.dev41191;

/**
 * Forwards download results and selected status messages to the outer activity.
 */
final class Audioplayer_1600348257_307d0bb5d5$16 implements Downloader.Listener
{
    final Audioplayer_1600348257_307d0bb5d5 outer;
    final AudioItem item;
    
    Audioplayer_1600348257_307d0bb5d5$16(final Audioplayer_1600348257_307d0bb5d5 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult totalbytes) {
        Audioplayer_1600348257_307d0bb5d5.access$3300(this.outer, this.item, totalbytes);
    }
    
    @Override
    public final void onStatus(final String s, final int n) {
        // Only status codes -3 and -1 keep their message as lastStatusMessage; other codes are
        // ignored.
        if (n == -3 || n == -1) {
            this.outer.lastStatusMessage = s;
        }
    }
}
