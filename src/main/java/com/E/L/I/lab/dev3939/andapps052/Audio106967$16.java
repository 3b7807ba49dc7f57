package com.E.L.I.lab.dev3939.andapps052;

final class Audio106967$16 implements MetadataFetchTask.DownloadListener
{
    final Audio106967 this$0;
    final AudioItem val$item;

    Audio106967$16(final Audio106967 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }

    @Override
    public final void onError(final String html, final int n) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Other failure codes leave it
        // unchanged.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = html;
    }
}
