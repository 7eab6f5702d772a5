/*
 * Holds an album or playlist, its metadata and its ordered tracks, plus two helpers that produce
 * one. PlaylistLoader moves a Playlist to and from a JSON file in app-private storage and records
 * a timestamp. PlaylistExpander gathers tracks from parallel arrays, and build() copies everything
 * into a new Playlist. Both helpers expose flags that another thread can poll. Once set, started,
 * cancelled and failed are never cleared, so each helper serves one run.
 */
package com.alvodor.dev41191;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album or playlist and its tracks.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String artworkUri;
    String artist;
    String genre;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file from the app's private files, or writes one there. The file is JSON
     * and keeps the time it was written.
     */
    public static class PlaylistLoader {
        /**
         * This enum has a single value: a null cancelMode means run normally, and CANCEL asks a
         * running read to stop.
         */
        enum CancelMode { CANCEL }

        /**
         * It is volatile so that a cancel set from another thread is seen by the read loop, which
         * checks it after each chunk.
         */
        volatile CancelMode cancelMode;
        long timestamp;
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private boolean cancelled;
        private boolean failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; content that can't be read leaves no
         * playlist and makes hasFailed() true.
         */
        void read(Context context, String filename) throws IOException {
            // The flags are set before the file is opened, so isStarted is true even if
            // openFileInput throws; the finally block clears running in every case.
            started = running = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop ends at end of stream or as soon as a cancel is seen, so a cancelled
                // read discards the bytes it has already gathered.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelling(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelling()) {
                    cancelled = true;
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, tracks and timestamp are required, and a missing one throws JSONException,
                // which sets failed; the text fields become the empty string when absent.
                Playlist read = new Playlist(json.getString("id"), json.optString("title"));
                read.description = json.optString("description");
                read.artworkUri = json.optString("artworkUri");
                read.artist = json.optString("artist");
                read.genre = json.optString("genre");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                // The timestamp is read last and playlist is assigned only after every field has
                // parsed, so a failed or cancelled read leaves the previous playlist in place.
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException e) {
                // Only JSON errors are absorbed here; I/O errors propagate to the caller after the
                // finally block clears running.
                failed = true;
            } finally {
                running = false;
            }
        }

        void write(Context context, String filename) throws IOException {
            started = running = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // This needs a playlist, set by the constructor or by an earlier successful read.
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // The time is taken at write and kept in this loader as well, so it matches what a
                // later read of this file returns.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artworkUri", playlist.artworkUri)
                        .put("artist", playlist.artist).put("genre", playlist.genre)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        private boolean isCancelling() {
            return cancelMode == CancelMode.CANCEL;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist: the album's fields and one track per entry of the arrays.
     */
    public static class PlaylistExpander {
        String description;
        String artworkUri;
        String artist;
        String genre;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays run in parallel: titles, descriptions and trackTypes must be at least as long
         * as files, or an ArrayIndexOutOfBoundsException is thrown. With three files and no
         * cancel, three tracks are added in order.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            started = running = true;
            // cancel() from another thread stops the loop before the next index; tracks already
            // added remain and are still included by build().
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artworkUri = artworkUri;
            playlist.artist = artist;
            playlist.genre = genre;
            // Each build creates a fresh Playlist and list, so two builds give separate lists that
            // share the same AudioItem objects.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
