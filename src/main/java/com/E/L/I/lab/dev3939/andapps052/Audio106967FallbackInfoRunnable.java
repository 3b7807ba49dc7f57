/*
 * Shows dialog 2 for one AudioItem when no track info is available, after the blinking is stopped
 * and the refresh animation is started on Audio106967. Unlike the listener path, it leaves
 * trackInfoScrollY, trackInfoTask and pendingTrack untouched.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106967FallbackInfoRunnable implements Runnable
{
    final Audio106967 activity;
    final AudioItem item;

    Audio106967FallbackInfoRunnable(final Audio106967 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: title and description come from the item, and the other
        // fields are cleared before dialog 2 is shown.
        this.activity.removeDialog(3);
        // Blinking stops and the refresh animation starts before any track field is written.
        this.activity.stopBlinking();
        this.activity.startRefreshAnimation();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The playlist view is refreshed after the fields change and before the dialog opens.
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
