/*
 * Writes one lookup's result into Audio489413's shared track-info fields and opens dialog 2. The
 * shoutcast field is always blanked. refreshList runs once all fields are set, and
 * stopRefreshSpinner is called only just before the dialog is shown, unlike the fallback, which
 * stops it first.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Shows dialog 2 with track info. Title and description always come from the item.
 */
final class Audio489413TrackInfoListener implements TrackInfoListener {

	final Audio489413 outer;
	final AudioItem item;
	Audio489413TrackInfoListener(Audio489413 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// The wait dialog and thread are stopped before the info dialog opens.
		outer.removeDialog(3);
		outer.showTimeLabel();
		outer.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.stopRefreshSpinner();
		outer.showDialog(2);
	}
}
