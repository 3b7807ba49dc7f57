/*
 * A Runnable that opens track-info dialog 2 on the Audio106975 activity when no metadata can be
 * fetched for an item. It swaps out progress dialog 3 and calls stopBlink and
 * hideRefreshIndicator. It writes the activity's shared trackInfo fields and flag, and ends with
 * showDialog(2), so the dialog reads the values just set.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106975FallbackInfoRunnable implements Runnable {

    final Audio106975 activity;
    final AudioItem item;

    Audio106975FallbackInfoRunnable(Audio106975 audio106975, AudioItem audioitem) {
        super();
        activity = audio106975;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This shows only the item's title and description, with every other track field blank.
        activity.removeDialog(3);
        activity.stopBlink();
        activity.hideRefreshIndicator();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
