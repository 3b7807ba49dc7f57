package com.E.L.I.lab.dev3939.andapps052;

/**
 * Carries one screen and one item into a metadata download. A status result is passed to the
 * screen's showTrackInfo together with that item. An error can only update the screen's
 * lastBadHtml.
 */
final class Audio106986DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio106986 audio;
    final AudioItem item;
    
    Audio106986DownloadListener(Audio106986 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo2 info) { this.audio.showTrackInfo(this.item, info); }
    @Override
    public final void onError(String html, int engine) {
      // Keeps the html only for engine codes -3 and -1. Other codes are ignored.
      if(engine == -3 || engine == -1) {
        this.audio.lastBadHtml = html;
      }
    }
}
