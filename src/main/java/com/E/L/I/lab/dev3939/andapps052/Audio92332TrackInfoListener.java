/*
 * Handles a finished track-info lookup for one item on Audio92332 and opens dialog 2 with it.
 * Dialog 3 is removed and blinking is stopped first. The title and description come from the item,
 * artist, album and year come from the TrackInfo when it is present, and the shoutcast field is
 * blanked.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio92332TrackInfoListener implements TrackInfoListener {
    final Audio92332 audio;
    final AudioItem item;

    Audio92332TrackInfoListener(Audio92332 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that nothing from a previously shown
        // track remains.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        // The spinner is started only after the playlist view is refreshed and the flag is raised.
        audio.startRefreshSpinner();
        // Every field is set before showDialog(2) so the dialog reads this item's values.
        audio.showDialog(2);
    }
}
