package com.E.L.I.lab.dev3939.andapps052;

final class Audio106964_MetadataFetchListener implements ItemLoader.ButtonListener {
  final Audio106964 audio;
  final AudioItem item;

  Audio106964_MetadataFetchListener(Audio106964 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 result) {
    Audio106964.access$3300(this.audio, this.item, result);
  }

  @Override
  public final void onLoadError(String badHtml, int i) {
    // Only codes -3 and -1 keep the HTML. Other error codes are dropped.
    if (i == -3 || i == -1) {
      this.audio.lastBadHtml = badHtml;
    }
  }
}
