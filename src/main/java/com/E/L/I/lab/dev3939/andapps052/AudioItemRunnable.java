/*
 * Runnable that closes the owner's dialog 3 and opens dialog 2 with track-info fields taken from
 * one item.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and Shoutcast
 * fields are always blanked.
 */
final class AudioItemRunnable implements Runnable {
   final AudioItem item;
   final Audio174609 owner;

   AudioItemRunnable(Audio174609 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Clears the owner's currentTask and pendingItem, copies the title and description, resets
      // trackInfoScrollY to 0 and sets showingTrackInfo, all before showDialog(2) is called.
      this.owner.removeDialog(3);
      this.owner.currentTask = null;
      this.owner.pendingItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
