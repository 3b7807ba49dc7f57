/*
 * Builds a Playlist through the app's PlaylistExpander from four parallel arrays of equal length,
 * one entry per name given.
 */
package com.E.L.I.lab.dev3939.andapps052;

/** Playlists for the tests, built as a PlaylistManager builds them. */
final class TestPlaylists {

    private TestPlaylists() {
    }

    /** Audio106986's playlist of "url" tracks http://localhost:8000/NAME.ogg, titled "Track NAME". */
    static Playlist urls(String... names) {
        String[] files = new String[names.length];
        String[] titles = new String[names.length];
        String[] descriptions = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = "http://localhost:8000/" + names[i] + ".ogg";
            // For the name bell.mp3 the title becomes "Track bell.mp3", which
            // SetRingtoneServiceTest expects as the stored title.
            titles[i] = "Track " + names[i];
            descriptions[i] = "About " + names[i];
            types[i] = "url";
        }
        return new Playlist.PlaylistExpander("com.E.L.I.lab.dev3939.andapps052.Audio106986", "Audio106986/playlist_520699_57219_106986")
                .expand(files, titles, descriptions, types).build();
    }
}
