/*
 * Runnable that opens dialog 2 on Audio489418 for an item with no fetched track info. It first
 * removes dialog 3 and stops the title blink and the refresh animation. Then it sets the fields,
 * refreshes the adapter and raises showingTrackInfo before the dialog is shown.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio489418FallbackInfoRunnable implements Runnable {

    final Audio489418 activity;
    final AudioItem item;

    Audio489418FallbackInfoRunnable(Audio489418 audio489418, AudioItem audioitem) {
        activity = audio489418;
        item = audioitem;
    }

    /**
     * Same steps as the listener, but with artist, album and year blanked, since no track info was
     * fetched.
     */
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.stopTitleBlink();
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
