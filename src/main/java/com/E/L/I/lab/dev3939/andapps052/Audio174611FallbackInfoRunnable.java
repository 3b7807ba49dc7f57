package com.E.L.I.lab.dev3939.andapps052;

/**
 * Runnable that shows an item's own title and description as track info when its metadata cannot
 * be read. It calls stopBlink and stopRefreshAnimation and refreshes the list before opening
 * dialog 2.
 */
final class Audio174611FallbackInfoRunnable
 implements Runnable
{
	final Audio174611 owner;
	final AudioItem item;
	Audio174611FallbackInfoRunnable(Audio174611 audio174611, AudioItem audioitem)
	{
		owner = audio174611;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopBlink();
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
