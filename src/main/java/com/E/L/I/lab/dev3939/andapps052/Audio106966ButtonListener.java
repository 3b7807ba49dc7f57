/*
 * Passes the result of one item's metadata download to the activity: track info goes to
 * showTrackInfo with that item, while on errors only codes -3 and -1 record the page in
 * lastBadHtml and other codes leave its earlier value.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106966ButtonListener implements MetadataFetchTask.DownloadListener {

    final Audio106966 tracklistActivity;
    final AudioItem item;

    Audio106966ButtonListener(Audio106966 tracklistActivity, AudioItem item) {

        this.tracklistActivity = tracklistActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {

        tracklistActivity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int result) {

        // Only these results keep the returned HTML
        if (result == -3 ||
                result == -1) {

            tracklistActivity.lastBadHtml = html;
        }
    }
}
