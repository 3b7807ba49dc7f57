/*
 * Listener tied to one AudioItem: a successful fetch hands the TrackInfo2 and that item to the
 * activity's showTrackInfo. On failure it only records HTML, and only for some codes.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106967DownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio106967 activity;
    final AudioItem item;

    Audio106967DownloadListener(final Audio106967 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        // There is no null check here, so the result goes to showTrackInfo exactly as received.
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(final String html, final int n) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Other failure codes leave it
        // unchanged.
        if (n != -3 && n != -1) {
            return;
        }
        this.activity.lastBadHtml = html;
    }
}
