package com.E.L.I.lab.dev3939.andapps052;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final
class TrackInfoFallbackRunnable
implements Runnable {

  final Audio106983 audio;
  final AudioItem item;

  TrackInfoFallbackRunnable(final Audio106983 audio,
      final AudioItem item) {
    super();
    this.audio = audio;
    this.item = item;
  }

  /**
   * Sets the same fields as TrackInfoLoadedCallback with null metadata, but clearPendingItem
   * runs here before the fields are set.
   */
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.clearPendingTask();
    this.audio.clearPendingItem();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
