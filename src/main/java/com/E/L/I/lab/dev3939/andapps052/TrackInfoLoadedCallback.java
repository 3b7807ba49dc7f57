/*
 * Fills the track-info fields of an Audio106983 for one AudioItem and then shows dialog 2. The
 * title and description always come from the item. Artist, album and year come from the metadata,
 * or are blank when it is null, and the Shoutcast field is always cleared.
 */
package com.E.L.I.lab.dev3939.andapps052;

final
class TrackInfoLoadedCallback
implements TrackInfoListener {

  final Audio106983 audio;
  final AudioItem item;

  TrackInfoLoadedCallback(final Audio106983 audio,
      final AudioItem item) {
    super();
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackMetadata) {
    this.audio.removeDialog(3);
    this.audio.clearPendingTask();
    this.audio.trackInfoTitle = this.item.title;
    if (trackMetadata != null) {
      this.audio.trackInfoArtist = trackMetadata.artist;
      this.audio.trackInfoAlbum = trackMetadata.album;
      this.audio.trackInfoYear = trackMetadata.year;
    }
    else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    // Cleared only after every field is set, just before the dialog opens.
    this.audio.clearPendingItem();
    this.audio.showDialog(2);
  }

}
