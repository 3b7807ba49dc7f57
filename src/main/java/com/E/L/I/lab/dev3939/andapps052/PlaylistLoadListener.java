/*
 * Passes the results of a metadata download for one AudioItem to an Audio106983. Track info goes
 * to showTrackInfo with that item. For status codes -3 and -1 the returned HTML is kept in
 * lastBadHtml, and other codes are ignored.
 */
package com.E.L.I.lab.dev3939.andapps052;

final
class PlaylistLoadListener
implements MetadataFetchTask.DownloadListener {

  final Audio106983 audio;
  final AudioItem item;

  PlaylistLoadListener(final Audio106983 audio,
      final AudioItem item) {
    super();
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo2 trackInfo2) {
    this.audio.showTrackInfo(this.item, trackInfo2);
  }

  @Override
  public final void onError(final String html, final int statusCode) {
    switch (statusCode) {
      case -3 :
      case -1 :
        this.audio.lastBadHtml = html;
        break;
    }
  }
}
