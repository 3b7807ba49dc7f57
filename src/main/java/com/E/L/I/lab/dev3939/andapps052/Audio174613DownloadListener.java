/*
 * Ties one metadata fetch to the Audio174613 and the AudioItem it was built with, so the task's
 * callbacks reach that pair without the task holding either. Both references are set once and
 * never change.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Receives track-info results for one item; the info goes to showTrackInfo for that item.
 */
final class Audio174613DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio174613 audio;
    final AudioItem item;

    Audio174613DownloadListener(Audio174613 mainActivity, AudioItem audioItem) {
        audio = mainActivity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onError(String html, int status) {
        // Only the result codes -3 and -1 keep the returned text.
        if (status != -3 && status != -1) {
            return;
        }
        // A later error with a matching code overwrites this field, so only the latest text stays.
        audio.lastBadHtml = html;
    }
}
