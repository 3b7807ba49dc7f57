/*
 * When track info arrives for one item, this listener closes dialog 3 and clears metadataTask. It
 * then copies the result onto Audio106964 and clears pendingItem before opening dialog 2. Every
 * track field is written before showDialog(2) is called, so the dialog never sees values left from
 * an earlier item.
 */
package com.E.L.I.lab.dev3939.andapps052;

// init a listener for results
final class Audio106964_FileMetadataFetchListener implements TrackInfoListener {
  final Audio106964 audio;
  final AudioItem item;

  Audio106964_FileMetadataFetchListener(Audio106964 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.metadataTask = null;
    audio.trackInfoTitle = item.title;
    // With no result, artist, album and year are blank, while the title and description still come
    // from the item.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Always cleared, whatever the result.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // The scroll offset restarts at 0 for each new result.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    // pendingItem is cleared only after all fields are set, just before the dialog opens.
    audio.pendingItem = null;
    audio.showDialog(2);
  }
}
