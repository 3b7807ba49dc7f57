/*
 * Metadata callback that ties one Audio106981 screen to the item whose info was requested.
 * onTrackInfo closes the wait dialog, drops the pending task, copies the item's title and
 * description and the result's artist, album and year into the screen's fields, resets the scroll,
 * and only then clears the pending item and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106981TrackInfoListener implements TrackInfoListener {
    final Audio106981 audio;
    final AudioItem item;

    Audio106981TrackInfoListener(final Audio106981 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the fields set below.
        this.audio.removeDialog(3);
        Audio106981.clearPendingTask(this.audio);
        this.audio.trackTitle = this.item.title;
        // without track info only the basics are shown
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        // The shoutcast field is emptied whatever info holds.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;

        Audio106981.resetTrackInfoScroll(this.audio);

        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this.audio.showingTrackInfo = true;
        Audio106981.clearPendingItem(this.audio);
        this.audio.showDialog(2);
    }
}
