package com.E.L.I.lab.dev3939.andapps052;

// Placeholder for the static part the model and PlaylistManagers call; the playback branch writes the real service.
public class AudioService {

    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
