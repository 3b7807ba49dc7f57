/*
 * Shows track info for one item when nothing was fetched: it closes dialog 3, clears metadataTask
 * and pendingItem, and opens dialog 2 with only the item's title and description filled in.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106964FallbackInfoRunnable implements Runnable {
  final Audio106964 audio;
  final AudioItem item;

  Audio106964FallbackInfoRunnable(Audio106964 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.metadataTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The scroll offset restarts at 0 for the new info.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
