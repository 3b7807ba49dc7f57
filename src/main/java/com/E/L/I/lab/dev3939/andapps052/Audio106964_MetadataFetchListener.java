/*
 * Listener bound to one item: a successful fetch goes to showTrackInfo with that item, and some
 * errors store the returned HTML in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106964_MetadataFetchListener implements MetadataFetchTask.DownloadListener {
  final Audio106964 audio;
  final AudioItem item;

  Audio106964_MetadataFetchListener(Audio106964 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 result) {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String badHtml, int i) {
    // Only codes -3 and -1 keep the HTML. Other error codes are dropped.
    if (i == -3 || i == -1) {
      this.audio.lastBadHtml = badHtml;
    }
  }
}
