/*
 * Runnable that opens the Audio106981 track info dialog from the stored item alone, for when no
 * metadata can be had. It closes the progress dialog and forgets the pending task and item before
 * writing any field, then resets the scroll and sets showingTrackInfo ahead of showDialog(2).
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Shows dialog 2 with only the item's title and description; every other field is emptied.
 */
final class Audio106981FallbackInfoRunnable implements Runnable {
    final Audio106981 audio;
    final AudioItem item;

    Audio106981FallbackInfoRunnable(final Audio106981 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio106981.clearPendingTask(this.audio);
        // The pending item is cleared here before values are assigned; the other listener clears
        // it after resetting the scroll.
        Audio106981.clearPendingItem(this.audio);
        
        this.audio.trackTitle = this.item.title;

        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";

        this.audio.trackDescription = this.item.description;

        Audio106981.resetTrackInfoScroll(this.audio);

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
