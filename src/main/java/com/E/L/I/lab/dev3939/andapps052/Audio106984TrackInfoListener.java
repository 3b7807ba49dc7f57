package com.E.L.I.lab.dev3939.andapps052;

/**
 * Receives the file-metadata result for one item and shows it in the owner's track-info dialog.
 * Title and description always come from the item held since construction, and artist, album and
 * year come from the result. The stream-status field is blanked whatever the result holds. The
 * owner's pending task is cleared straight away, but the pending item only after every field is
 * set and the scroll is reset.
 */
final class Audio106984TrackInfoListener implements TrackInfoListener {
    final Audio106984 owner;
    final AudioItem item;

    Audio106984TrackInfoListener(Audio106984 owner1, AudioItem item1) {
        owner = owner1;
        item = item1;
    }

    /**
     * Null track info yields empty artist, album and year rather than null. The fields are filled
     * before showDialog(2), so the dialog opens with this item's data.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio106984.clearPendingTask(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on both branches so no value from an earlier item remains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio106984.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio106984.clearPendingItem(owner);
        owner.showDialog(2);
    }
}
