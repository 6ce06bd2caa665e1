/*
 * Models a playlist with its tracks, plus two helpers that produce one. PlaylistLoader reads a
 * JSON file into a playlist's fields, or writes a playlist out with a timestamp. PlaylistExpander
 * assembles a new playlist from parallel string arrays. Both helpers keep a volatile state that
 * another thread may set to cancelled; they check it between steps and return early, leaving it
 * cancelled. After a load, the playlist is made by passing the loader to the Playlist constructor,
 * which reads the loader's JSON.
 */
package com.ralronia.alkahefmoaqly44;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: one track for each file. Stored as JSON, with the time it was saved, in the app's
 * private file of the name it is saved under.
 */
public class Playlist {
    public String id;
    public String title;
    public String folderPath;
    public String ownerName;
    public String ownerId;
    public int flags;
    /**
     * The reference is final but the list is mutable; the loader and the expander append to it in
     * order.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String fileName;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String fileName, String title, String description, String trackType) {
            this.fileName = fileName;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // optString and optInt give an empty string or 0 for a missing field, so a partial file
        // still builds.
        this(loader.json.optString("id"), loader.json.optString("title"));
        folderPath = loader.json.optString("folderPath");
        ownerName = loader.json.optString("ownerName");
        ownerId = loader.json.optString("ownerId");
        flags = loader.json.optInt("flags");
        final JSONArray array = loader.json.optJSONArray("tracks");
        // A file without a tracks array gives a playlist with no tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("fileName"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    /**
     * Reads or writes a playlist file. The manager sets state to CANCELLED from another thread to
     * stop it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.READY;
        /**
         * The time the playlist was saved.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Ends FAILED, with no exception, when the file holds no playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            // A cancelled loader does nothing and stays CANCELLED. The same check follows the read
            // loop and guards the parse.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            // A missing or unreadable file throws from here or from the read loop, with state left
            // at LOADING.
            final InputStream in = context.openFileInput(fileName);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when the timestamp is missing, so such a file also ends FAILED.
                timestamp = json.getLong("timestamp");
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Needs the loader built with a playlist. Afterwards json holds what was written, so the
         * Playlist constructor can build from this loader too.
         */
        public void save(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.SAVING;
            final JSONArray array = new JSONArray();
            try {
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("fileName", track.fileName).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // A null field makes put drop its key, so a null title saved here loads back as an
                // empty string.
                json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("folderPath", playlist.folderPath).put("ownerName", playlist.ownerName)
                        .put("ownerId", playlist.ownerId).put("flags", playlist.flags).put("tracks", array);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The last cancel point: once the file is opened, the write runs to its end and state
            // becomes SAVED.
            if (isCancelled()) {
                return;
            }
            final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.SAVED;
        }
    }

    /**
     * Builds a new playlist of the tracks from parallel arrays of file names, titles, descriptions
     * and track types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { READY, EXPANDING, EXPANDED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.READY;
        public String folderPath;
        public String ownerName;
        public String ownerId;
        public int flags;
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Every array must be at least as long as fileNames, which sets the count. Returns this
         * for chaining, and a later call appends more tracks.
         */
        public PlaylistExpander expandTracks(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.EXPANDING;
            // A cancel during the loop keeps the tracks added so far and leaves state CANCELLED.
            for (int i = 0; i < fileNames.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(fileNames[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        /**
         * Copies the public fields in at call time and returns the same Playlist on each call, not
         * a copy.
         */
        public Playlist build() {
            playlist.folderPath = folderPath;
            playlist.ownerName = ownerName;
            playlist.ownerId = ownerId;
            playlist.flags = flags;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
