/*
 * Applies a track-info result to an Audio106649 activity: it removes dialog 3, clears the metadata
 * task and copies title and description from the item. Artist, album and year come from the
 * result, or are blank when it is null. It then resets the scroll, clears the pending item and
 * shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio106649 activity;
	final AudioItem button;
	
	TrackInfoCallback(Audio106649 activity, AudioItem button) {
		this.activity = activity;
		this.button = button;
	}

	@Override
	final public void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.currentMetadataTask = null;
		activity.trackInfoTitle = button.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist; 
			activity.trackInfoAlbum = result.album; 
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = button.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo  = true;
 
		activity.clearPendingItem();
		activity.showDialog(2);
	}		
}
