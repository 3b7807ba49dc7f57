/*
 * Runnable that shows an item with nothing but its own text when its metadata cannot be read. It
 * closes the progress dialog, drops the owner's pending task and item through the owner's static
 * helpers, fills the track-info fields and opens dialog 2. Every field is written before
 * showDialog(2), so the dialog is built from this item's values.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106984FallbackInfoRunnable implements Runnable {
    final Audio106984 owner;
    final AudioItem item;

    Audio106984FallbackInfoRunnable(Audio106984 owner1, AudioItem item1) {
        owner = owner1;
        item = item1;
    }

    /**
     * Fallback that shows the item with only its title and description, clearing every other field
     * so nothing from a previous item shows.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio106984.clearPendingTask(owner);
        Audio106984.clearPendingItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio106984.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
