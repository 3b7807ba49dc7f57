package com.E.L.I.lab.dev3939.andapps052;

final class Audio106966TrackInfoListener implements TrackInfoListener {

    final Audio106966 tracklistActivity;
    final AudioItem item;

    Audio106966TrackInfoListener(Audio106966 tracklistActivity, AudioItem item) {

        this.tracklistActivity = tracklistActivity;
        this.item = item;
    }

    /**
     * The info fields are all written before the scroll is reset. A null trackInfo blanks artist,
     * album and year, so values from an earlier track never remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        tracklistActivity.removeDialog(3);

        tracklistActivity.trackInfoTask = null;

        tracklistActivity.trackInfoTitle = item.title;

        if (trackInfo != null) {

            tracklistActivity.trackInfoArtist = trackInfo.artist;
            tracklistActivity.trackInfoAlbum = trackInfo.album;
            tracklistActivity.trackInfoYear = trackInfo.year;
        }
        else {

            tracklistActivity.trackInfoArtist = "";
            tracklistActivity.trackInfoAlbum = "";
            tracklistActivity.trackInfoYear = "";
        }

        tracklistActivity.trackInfoShoutcast = "";
        tracklistActivity.trackInfoDescription = item.description;

        tracklistActivity.trackInfoScrollY = 0;
        tracklistActivity.showingTrackInfo = true;

        tracklistActivity.pendingTrackInfoItem = null;
        tracklistActivity.showDialog(2);
    }
}
