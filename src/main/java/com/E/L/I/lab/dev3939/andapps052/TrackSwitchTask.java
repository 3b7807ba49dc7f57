/*
 * Runnable that shows dialog 2 for an item without fetched metadata. It removes dialog 3 and
 * clears the pending task and item. The title and description come from the item, and the artist,
 * album, year and shoutcast fields are left blank.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class TrackSwitchTask implements Runnable {
	
	final Audio106649 activity;
	final AudioItem button;
	
	TrackSwitchTask(Audio106649 activity, AudioItem button) {
	 this.activity = activity;
	 this.button = button;
    }
    
	@Override
	final public void run()	{
		activity.removeDialog(3);
		activity.currentMetadataTask = null;
		activity.clearPendingItem();
		activity.trackInfoTitle = button.title;				
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = button.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo  = true;
		activity.showDialog(2);
	}	
}
