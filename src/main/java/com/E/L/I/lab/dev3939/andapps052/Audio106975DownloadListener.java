/*
 * Bridges MetadataFetchTask callbacks for one AudioItem to the Audio106975 activity. Success hands
 * the item and its TrackInfo2 to showTrackInfo. Failure touches lastBadHtml for two codes only and
 * otherwise leaves the activity unchanged.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * This listener forwards download results for one item to the activity.
 */
final class Audio106975DownloadListener implements MetadataFetchTask.DownloadListener {

    final Audio106975 activity;
    final AudioItem item;

    Audio106975DownloadListener(Audio106975 audio106975, AudioItem audioitem) {
        super();
        activity = audio106975;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2)
    {
        activity.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the returned string. Every other code is ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
