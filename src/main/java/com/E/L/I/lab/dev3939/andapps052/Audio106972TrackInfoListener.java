/*
 * Handles the finished track-info fetch for one item on the Audio106972 activity. It fills the
 * activity's shared trackInfo fields from the item and the optional TrackInfo. It clears
 * currentTask and pendingItem so no fetch counts as pending any more, and then shows dialog 2,
 * which reads those fields.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106972TrackInfoListener
implements com.E.L.I.lab.dev3939.andapps052.TrackInfoListener
{
	final Audio106972           owner;
	final AudioItem     item;
	Audio106972TrackInfoListener(Audio106972 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
    @Override
    public final void onTrackInfo(
    	final TrackInfo trackInfo
    ){
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist   = trackInfo.artist;
			owner.trackInfoAlbum    = trackInfo.album;
			owner.trackInfoYear     = trackInfo.year;
		} else {
			// A null trackInfo blanks artist, album and year so values from a previously shown
			// item do not remain.
			owner.trackInfoArtist  =
			owner.trackInfoAlbum   =
			owner.trackInfoYear    = "";
		}
		owner.trackInfoShoutcast   = "";
		owner.trackInfoDescription = item.description;
		// An offset of 0 opens the new sheet at its top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

}
