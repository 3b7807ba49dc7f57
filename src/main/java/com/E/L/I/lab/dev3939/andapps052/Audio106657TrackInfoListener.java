/*
 * Applies a track-info result for one item to the owner. It closes dialog 3, stores the item's
 * title and description with the result's artist, album and year, and then opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106657TrackInfoListener implements TrackInfoListener {
    final Audio106657 owner;
    final AudioItem item;

    Audio106657TrackInfoListener(final Audio106657 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        if (track_info != null) {
            owner.trackInfoArtist = track_info.artist;
            owner.trackInfoAlbum = track_info.album;
            owner.trackInfoYear = track_info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
