/*
 * Receives the result of one track-info lookup for the AudioItem given at construction and shows
 * it on Audio489418. It stops the title blink at the start. The refresh animation is stopped only
 * at the end, after the adapter has been refreshed and showingTrackInfo set, whereas the fallback
 * stops both at the start.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio489418TrackInfoListener implements TrackInfoListener {

    final Audio489418 activity;
    final AudioItem item;

    Audio489418TrackInfoListener(Audio489418 audio489418, AudioItem audioitem) {
        activity = audio489418;
        item = audioitem;
    }

    /**
     * Removes dialog 3, fills the activity's track-info fields and shows dialog 2. Title and
     * description always come from the item.
     */
    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.stopTitleBlink();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call; nothing from the TrackInfo is used for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
