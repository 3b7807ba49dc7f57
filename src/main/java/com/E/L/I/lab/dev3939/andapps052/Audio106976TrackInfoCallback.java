/*
 * Turns a track-info result for one item into the Audio106976 activity's info dialog. It removes
 * dialog 3, calls stopBlinking and writes the shared trackInfo fields. It then refreshes the
 * adapter, sets showingTrackInfo and hides the refresh progress. Only after all of that does it
 * call showDialog(2), which reads the fields.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Shows the track info dialog for one item once its info arrives.
 */
final class Audio106976TrackInfoCallback implements TrackInfoListener {
	final Audio106976 owner;
	final AudioItem item;

	Audio106976TrackInfoCallback(Audio106976 parOwner, AudioItem parItem) {
		this.owner = parOwner;
		this.item = parItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo parTrackInfo ) {
		this.owner.removeDialog( 3 );
		this.owner.stopBlinking();
		this.owner.trackInfoTitle = this.item.title;
		// Null info leaves artist, album and year blank. Title and description always come from
		// the item.
		if( parTrackInfo != null ) {
			this.owner.trackInfoArtist = parTrackInfo.artist;
			this.owner.trackInfoAlbum = parTrackInfo.album;
			this.owner.trackInfoYear = parTrackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.hideRefreshProgress();
		this.owner.showDialog( 2 );
	}
}
