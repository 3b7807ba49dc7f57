/*
 * Runnable that shows track info from the item alone: it closes dialog 3, clears the owner's
 * pending task and item, takes title and description from the item, blanks the other fields,
 * resets the scroll to the top and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class TrackInfoFallback implements Runnable
{
	final Audio106658 owner;
	final AudioItem item;

	TrackInfoFallback(Audio106658 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
