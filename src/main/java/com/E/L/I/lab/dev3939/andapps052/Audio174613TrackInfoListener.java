/*
 * Fills Audio174613's shared track-info fields from one lookup result and opens dialog 2 for the
 * item given at construction. The title and description always come from the item; the TrackInfo
 * supplies only artist, album and year.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio174613TrackInfoListener implements TrackInfoListener {
    final Audio174613 audio;
    final AudioItem item;

    Audio174613TrackInfoListener(Audio174613 mainActivity, AudioItem audioItem) {
        audio = mainActivity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.currentMetadataTask = null;
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so dialog 2 shows nothing from an earlier
        // track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call; nothing from the TrackInfo feeds it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription =
                item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // Unlike the fallback runnable, the pending item is cleared here only after every field is
        // set.
        audio.clearPendingItem();
        audio.showDialog(2);
    }
}
