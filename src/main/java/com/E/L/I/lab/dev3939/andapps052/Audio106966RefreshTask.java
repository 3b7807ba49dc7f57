/*
 * Runnable that opens the info dialog for one item before any fetched data exists: it closes
 * dialog 3, stops the title blink and starts the refresh animation. It then fills the info fields
 * from the item's title and description, blanks the others and refreshes the list. Only after all
 * fields and the showingTrackInfo flag are set does it open dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106966RefreshTask implements Runnable {

    final Audio106966 tracklistActivity;
    final AudioItem item;

    Audio106966RefreshTask(Audio106966 tracklistActivity, AudioItem item) {

        this.tracklistActivity = tracklistActivity;
        this.item = item;
    }

    @Override
    public final void run() {

        tracklistActivity.removeDialog(3);

        tracklistActivity.stopTitleBlink();

        tracklistActivity.startRefreshAnimation();

        tracklistActivity.trackInfoTitle = item.title;

        tracklistActivity.trackInfoArtist = "";
        tracklistActivity.trackInfoAlbum = "";
        tracklistActivity.trackInfoYear = "";
        tracklistActivity.trackInfoShoutcast = "";
        tracklistActivity.trackInfoDescription = item.description;
        tracklistActivity.refreshList();
        tracklistActivity.showingTrackInfo = true;
        tracklistActivity.showDialog(2);
    }
}
