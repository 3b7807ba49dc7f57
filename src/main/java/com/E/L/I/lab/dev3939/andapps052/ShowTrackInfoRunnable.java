/*
 * When run, shows the item's own title and description as track info: it closes dialog 3, stops
 * blinking and refresh progress, clears artist, album, year and shoutcast, refreshes the adapter,
 * sets showingTrackInfo and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio106976 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio106976 parOwner, AudioItem parItem) {
		this.owner = parOwner;
		this.item = parItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog( 3 );
		this.owner.stopBlinking();
		this.owner.hideRefreshProgress();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog( 2 );
	}
}
