/*
 * Callers tell failure from success only by a null path.
 */
package com.alvodor.dev41191;

/**
 * How a Downloader's download ended: the saved file's path, or null when it was not saved.
 */
final class DownloadResult {
    final String path;

    DownloadResult(String path) {
        this.path = path;
    }
}
