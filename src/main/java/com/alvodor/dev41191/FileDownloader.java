/*
 * Streams each queued download to its target file on the IntentService worker thread. Every step
 * goes out as a local event that echoes the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 * Cancels are recorded on the main thread the moment they arrive and checked between chunks, so
 * they reach a download that is already running.
 */
package com.alvodor.dev41191;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL for a URI stops its download as soon as it
 * arrives.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.dev41191.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.dev41191.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.dev41191.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.dev41191.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.dev41191.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.example.dev41191.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.dev41191.extra.AUTOPLAY_INTENT";

    /**
     * URIs whose cancel has arrived. Each CANCEL intent also waits in the queue behind the
     * download it cancels, and removes its URI when its turn comes.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it joins the
        // queue, which is how a cancel reaches the download ahead of it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Clears the mark, so a later download of the same URI is not cancelled by it.
            cancelledUris.remove(uri);
            return;
        }
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // DOWNLOADING is sent before connecting, so it also comes before any ERROR.
        broadcaster.sendBroadcast(result(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.dev41191.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            List<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.dev41191.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status but 200 is an error, such as HTTP 404 Not Found; returning here still
            // runs the finally that disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLengthLong gives -1 when the server sends no length, so TOTAL_BYTES can be
            // -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // FileOutputStream creates the target file, or truncates it if it exists.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[65536];
                // The cancel mark is checked before each read of up to 64 KiB, and one PROGRESS
                // broadcast follows each chunk with the running byte count.
                for (int n; !cancelledUris.contains(uri) && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    broadcaster.sendBroadcast(result(intent, "PROGRESS")
                            .putExtra("com.example.dev41191.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.example.dev41191.extra.TOTAL_BYTES", totalBytes));
                }
            }
            // Checked after the streams have closed, so the partial file is deleted only once
            // nothing holds it open.
            if (cancelledUris.contains(uri)) {
                new File(path).delete();
                broadcaster.sendBroadcast(result(intent, "CANCELLED"));
            } else {
                broadcaster.sendBroadcast(result(intent, "DOWNLOADED")
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        .putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        broadcaster.sendBroadcast(result(request, "ERROR").putExtra("com.example.dev41191.extra.ERROR_MESSAGE", message));
    }

    /** A broadcast of the given event about the request's download. */
    private static Intent result(Intent request, String event) {
        return new Intent(BROADCAST_PREFIX + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
                .putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    }
}
