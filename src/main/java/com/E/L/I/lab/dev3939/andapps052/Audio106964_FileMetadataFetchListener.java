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
  public final void onTrackInfoReceived(TrackInfo trackInfo) {
    audio.removeDialog(3);
    Audio106964.access$5300(audio);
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
    Audio106964.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio106964.access$5500(audio);
    audio.showDialog(2);
  }
}
