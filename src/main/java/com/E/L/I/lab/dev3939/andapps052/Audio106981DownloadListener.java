/*
 * Bridges a MetadataFetchTask callback to one Audio106981 screen and the item the request was made
 * for: success passes both, with the fetched info, to Audio106981.applyItemInfo, and some failures
 * store the returned HTML on the screen.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Applies the fetched info to this item when the request succeeds.
 */
final class Audio106981DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio106981 audio;
    final AudioItem item;

    Audio106981DownloadListener(final Audio106981 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        Audio106981.applyItemInfo(this.audio, this.item, info);
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        // Only response codes -3 and -1 keep the returned HTML in lastBadHtml; any other error is
        // ignored.
        switch (responseCode) {
        case -3:
        case -1:
            this.audio.lastBadHtml = html;
            break;
        }
    }
}
