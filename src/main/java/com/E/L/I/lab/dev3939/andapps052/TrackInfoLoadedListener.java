/*
 * Fills outer's track-info fields when track info for the captured item arrives, clears the
 * pending loader and item, and replaces dialog 3 with dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio106965 outer;
    final AudioItem item;
    TrackInfoLoadedListener(Audio106965 audio106965, AudioItem anItem) {
        outer = audio106965;
        item = anItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        outer.pendingLoader = null;
        outer.trackInfoTitle = item.title;
        // A null track still opens the dialog, with blank artist, album and year beside the item's
        // title and description.
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
