/*
 * Runnable that opens dialog 2 for one item using only what the item holds. It clears the pending
 * task and item, copies the title and description from the item and blanks the other four fields.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio174613FallbackInfoRunnable implements Runnable {
    final Audio174613 audio;
    final AudioItem item;

    Audio174613FallbackInfoRunnable(Audio174613 mainActivity, AudioItem audioItem) {
        audio = mainActivity;
        item = audioItem;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.currentMetadataTask = null;
        audio.clearPendingItem();
        audio.trackInfoTitle = item.title;
        // Blank strings replace whatever an earlier track left, since these fields are shared by
        // every showing of dialog 2.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
