/*
 * A Runnable that replaces progress dialog 3 with track-info dialog 2 for one item when no fetched
 * metadata is available. It first calls stopBlink and updateRefreshIcon on the activity. It then
 * writes the shared trackInfo fields and showingTrackInfo before showDialog(2) reads them.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106972FallbackInfoRunnable
implements Runnable
{
	final Audio106972           owner;
	final AudioItem     item;
	Audio106972FallbackInfoRunnable(Audio106972 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlink();
		owner.updateRefreshIcon();
		// Only the item's title and description are kept; the other fields are blanked before
		// refreshTrackInfo.
		owner.trackInfoTitle       = item.title;
		owner.trackInfoArtist      = "";
		owner.trackInfoAlbum       = "";
		owner.trackInfoYear        = "";
		owner.trackInfoShoutcast   = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter()  ;
		owner.showingTrackInfo    = true;
		owner.showDialog(2);
	}
}
