/*
 * Receives track info for one AudioItem on Audio106967, clears trackInfoTask and pendingTrack,
 * fills the track fields and shows dialog 2. A null result still opens the dialog: artist, album
 * and year are set to empty strings, while the title and description come from the item.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106967TrackInfoListener implements TrackInfoListener
{
    final Audio106967 activity;
    final AudioItem item;

    Audio106967TrackInfoListener(final Audio106967 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fields set below.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared for track info built from an AudioItem.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for each new result.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // pendingTrack is cleared only after every field is set, just before the dialog is shown.
        this.activity.pendingTrack = null;
        this.activity.showDialog(2);
    }
}
