/*
 * Receives the tags read for a file-based item and moves them into the activity's shared trackInfo
 * fields, then swaps the progress dialog (3) for the info dialog (2). The AudioItem given at
 * construction supplies the title and description; the TrackInfo given later supplies artist,
 * album and year.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class AssetInfoCallback implements TrackInfoListener {

	private final Audio489411 outer;
	private final AudioItem item;

	AssetInfoCallback(Audio489411 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// The progress dialog is discarded and the finished task forgotten before any field
		// changes.
		outer.removeDialog(3);
		outer.pendingTask = null;

		outer.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier item are never
		// shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Files carry no stream status, so that section stays hidden.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Reset only after every track info field has been set for this item.
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		// pendingItem is cleared only now, once every field is filled. From here on,
		// onSaveInstanceState no longer saves GettingTrackInfo.
		outer.pendingItem = null;
		outer.showDialog(2);
		
	}
	
}
