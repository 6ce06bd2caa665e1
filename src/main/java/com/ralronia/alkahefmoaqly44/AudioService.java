/*
 * Holds the current playlist in one static field that both hooks overwrite with the playlist they
 * are given. The field is volatile, so a thread reading it sees the latest one.
 */
package com.ralronia.alkahefmoaqly44;

/**
 * The hooks through which the playlist manager hands the app's player its playlist. No player is
 * written here: nothing in the app calls one.
 */
public class AudioService {
    /**
     * The playlist that the app's player works on.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
