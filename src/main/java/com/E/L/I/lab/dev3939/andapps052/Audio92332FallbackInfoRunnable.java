/*
 * Runnable that opens dialog 2 on Audio92332 for one item without fetched track info. Before
 * filling the fields it removes dialog 3, stops blinking and calls startRefreshSpinner. Afterwards
 * it refreshes the playlist view and raises showingTrackInfo.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio92332FallbackInfoRunnable implements Runnable {
    final Audio92332 audio;
    final AudioItem item;

    Audio92332FallbackInfoRunnable(Audio92332 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.startRefreshSpinner();
        // Sets the same fields as the info-loaded path, but only title and description come from
        // the item; the rest are blanked.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
