/*
 * Connects a metadata fetch for one AudioItem to Audio92332. The fetched TrackInfo2 is passed to
 * showTrackInfo along with the item stored at construction, and errors are filtered by code before
 * anything is recorded.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio92332DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio92332 audio;
    final AudioItem item;

    Audio92332DownloadListener(Audio92332 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        audio.showTrackInfo(item, ti);
    }

    @Override
    public
/* error code is negative */
    final void onError(String src, int errorCode) {
        // Only codes -3 and -1 record the source as lastBadHtml; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = src;
    }
}
