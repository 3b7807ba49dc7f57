/*
 * Shows track info for one item using only the item's own data. It closes dialog 3, copies the
 * title and description, blanks the other fields and then opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106657FallbackInfoRunnable implements Runnable {
    final Audio106657 owner;
    final AudioItem item;

    Audio106657FallbackInfoRunnable(final Audio106657 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both fields are cleared so the owner no longer holds this request's task or item when
        // dialog 2 appears.
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
