/*
 * Passes downloaded track info for the captured item on to showTrackInfo; an error keeps its HTML
 * in lastErrorHtml only for codes -3 and -1, and any other code has no effect.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Receives the result of downloading the track info for an item.
 */
final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio106965 outer;
    final AudioItem item;
    TrackInfoDownloadListener(Audio106965 audio106965, AudioItem anItem) {
        outer = audio106965;
        item = anItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String errorHTML, int errorCode) {
        if (errorCode == -3 ||
                errorCode == -1) {
            outer.lastErrorHtml = errorHTML;
        }
    }
}
