/*
 * Binds one owner screen and one audio item to a metadata download, so its callbacks know which
 * item they answer for. A received status goes, together with that item, to the owner's static
 * showTrackInfo. An error can only touch the owner's lastBadHtml field, never the item or the
 * dialogs.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Callback for one item's load. Success forwards to showTrackInfo, while errors keep the content
 * only for two codes.
 */
final class Audio106984DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio106984 owner;
    final AudioItem item;

    Audio106984DownloadListener(Audio106984 owner1, AudioItem item1) {
        owner = owner1;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Audio106984.showTrackInfo(owner, item, trackInfo2);
    }

    @Override
    public final void onError(String contentString, int contentLength) {
        // Only codes -3 and -1 store the content; any other code leaves lastBadHtml unchanged.
        if (contentLength != -3 && contentLength != -1) {
            return;
        }
        owner.lastBadHtml = contentString;
    }
}
