package com.E.L.I.lab.dev3939.andapps052;

/**
 * Receives the file-metadata result for one item and opens the screen's track-info dialog (id 2).
 * pendingTask is cleared first and pendingItem last, after every field is set. A null result gives
 * empty artist, album and year, and trackInfoShoutcast is always blanked.
 */
final class Audio174611TrackInfoListener
 implements TrackInfoListener
{
	final Audio174611 owner;
	final AudioItem item;
	Audio174611TrackInfoListener(Audio174611 audio174611, AudioItem audioitem)
	{
		owner = audio174611;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo2)
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if(trackinfo2 != null)
		{
			owner.trackInfoArtist = trackinfo2.artist;
			owner.trackInfoAlbum = trackinfo2.album;
			owner.trackInfoYear = trackinfo2.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
