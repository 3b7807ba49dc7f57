/*
 * Fills the owner's track-info fields once lookup finishes and opens dialog 2 in place of dialog
 * 3: title and description come from the item, artist, album and year from trackInfo, and the
 * Shoutcast text is always blank.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class TrackInfoReadyListener implements TrackInfoListener
{
	final Audio106658 owner;
	final AudioItem item;

	TrackInfoReadyListener(Audio106658 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings, matching what
		// TrackInfoFallback shows.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingInfoItem = null;
		this.owner.showDialog(2);
	}
}
