package com.E.L.I.lab.dev3939.andapps052;

final class Audio106967$18 implements Runnable
{
    final Audio106967 this$0;
    final AudioItem val$item;

    Audio106967$18(final Audio106967 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: title and description come from the item, and the other
        // fields are cleared before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.startRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
