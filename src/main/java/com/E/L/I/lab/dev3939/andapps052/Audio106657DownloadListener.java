/*
 * Forwards the events of a metadata fetch for one item to its owning Audio106657. Track info goes
 * to the owner's showTrackInfo with that item, and certain failures are noted on the owner.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106657DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio106657 owner;
    final AudioItem item;

    Audio106657DownloadListener(final Audio106657 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 track_info) {
        owner.showTrackInfo(item, track_info);
    }

    @Override
    public final void onError(String search_url, int response_code) {
        // Keep the URL of a download that failed with one of these codes.
        if ((response_code == -3)
                || (response_code == -1))
            owner.lastBadHtml = search_url;
    }
}
