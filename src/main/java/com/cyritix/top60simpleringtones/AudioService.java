package com.cyritix.top60simpleringtones;

/*
* The audio player's side of the playlist manager: it holds the playlist that the player plays,
* as the manager loads or expands it.
*/
public final class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
