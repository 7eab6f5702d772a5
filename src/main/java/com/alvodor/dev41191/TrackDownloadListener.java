/*
 * Bridges one track's Downloader callbacks to the outer activity. Results go to the activity's
 * static showDownloadResult along with the track, and the message of a cancel or error status is
 * stored on the activity.
 */
package com.alvodor.dev41191;

/**
 * Forwards download results and selected status messages to the outer activity.
 */
final class TrackDownloadListener implements Downloader.Listener
{
    final Audioplayer_1600348257_307d0bb5d5 outer;
    final AudioItem item;
    
    TrackDownloadListener(final Audioplayer_1600348257_307d0bb5d5 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult result) {
        // The activity is passed in explicitly because showDownloadResult is static.
        Audioplayer_1600348257_307d0bb5d5.showDownloadResult(this.outer, this.item, result);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only STATUS_CANCELLED and STATUS_ERROR keep their message as lastStatusMessage; other
        // codes are ignored.
        if (code == Downloader.STATUS_CANCELLED || code == Downloader.STATUS_ERROR) {
            this.outer.lastStatusMessage = message;
        }
    }
}
