/*
 * Completes a track-info fetch for one item on the Audio106975 activity. It drops dialog 3,
 * forgets currentTask and copies artist, album and year from the TrackInfo when one is present. It
 * blanks the Shoutcast field and clears pendingItem so the fetch no longer counts as in progress,
 * then shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106975TrackInfoListener implements TrackInfoListener {

    final Audio106975 activity;
    final AudioItem item;

    Audio106975TrackInfoListener(Audio106975 audio106975, AudioItem audioitem) {
        super();
        activity = audio106975;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The title and description come from the item whether or not track info arrived.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A fresh sheet starts scrolled to the top rather than at the previous item's offset.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        // All fields are updated before the dialog is shown, so it opens with current values.
        activity.showDialog(2);
    }
}
