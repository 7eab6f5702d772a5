/*
 * Registers itself as a local receiver, asks the bound AudioCacheService to queue one URI, and
 * filters the service's broadcasts down to that URI. Status goes to the listener as it comes. The
 * first ending event unregisters the receiver and calls onResult, so later broadcasts no longer
 * reach it.
 */
package com.alvodor.dev41191;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks AudioCacheService to download one URI and turns the service's broadcasts for it into
 * Listener calls: onStatus as it goes, onResult once at the end.
 */
final class Downloader extends BroadcastReceiver {
    interface Listener {
        void onResult(DownloadResult result);

        void onStatus(String message, int code);
    }

    /**
     * These codes go to Listener.onStatus along with each message.
     */
    static final int STATUS_DOWNLOADING = 0;
    static final int STATUS_ERROR = -1;
    static final int STATUS_CANCELLED = -3;
    private static final String BROADCAST_PREFIX = "com.example.dev41191.AudioCache.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.dev41191.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.dev41191.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.example.dev41191.extra.FILE";

    private final Context context;
    private final String uri;
    private final Listener listener;

    Downloader(Context context, String uri, Listener listener) {
        this.context = context;
        this.uri = uri;
        this.listener = listener;
    }

    /** Without a bound service, or when the service refuses the download, it fails at once. */
    void start(AudioCacheService service) {
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST_PREFIX + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download is queued, so events the service sends right after
        // queueing are not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        if (service == null || !service.queueDownload(uri)) {
            fail(context.getString(R.string.download_failed), STATUS_ERROR);
        }
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // Every registered action starts with the prefix, so this leaves the bare event name.
        String event = intent.getAction().substring(BROADCAST_PREFIX.length());
        if (uri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
            if (event.equals("DOWNLOADING")) {
                listener.onStatus(context.getString(R.string.status_downloading), STATUS_DOWNLOADING);
            } else {
                // Any event other than DOWNLOADING that carries this URI as FROM_URI ends the
                // download, ERROR and ALREADY_IN_CACHE included; a missing TO_PATH gives a null
                // path, which counts as failure.
                finish(new DownloadResult(intent.getStringExtra(EXTRA_TO_PATH)));
            }
        } else if (uri.equals(intent.getStringExtra(EXTRA_FILE))) {
            // Events naming the URI as FILE end it only for ERROR, with the service's message, or
            // for a STATUS of CANCELLED; other status changes are ignored.
            if (event.equals("ERROR")) {
                fail(intent.getStringExtra("com.example.dev41191.extra.ERROR_MESSAGE"), STATUS_ERROR);
            } else if (CacheItem.CacheStatus.CANCELLED.name().equals(intent.getStringExtra("com.example.dev41191.extra.STATUS"))) {
                fail(context.getString(R.string.download_cancelled), STATUS_CANCELLED);
            }
        }
    }

    private void fail(String message, int code) {
        listener.onStatus(message, code);
        finish(new DownloadResult(null));
    }

    private void finish(DownloadResult result) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onResult(result);
    }
}
