/*
 * Relays one item's metadata fetch to an Audio106649 activity: a result goes to showTrackInfo
 * together with the item it belongs to, and only errors with code -3 or -1 store their status text
 * in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Forwards one AudioItem's track info download to the activity; statuses other than -3 and -1 are
 * dropped.
 */
final class Audio106649AudioItemCallback implements MetadataFetchTask.DownloadListener {
    final AudioItem button;
    final Audio106649 activity;
    
    Audio106649AudioItemCallback(Audio106649 activity, AudioItem button) {
     this.activity = activity;
     this.button = button;
    }
    @Override
    final public void onTrackInfo(TrackInfo2 result) {
    	activity.showTrackInfo(button, result);
    }
	@Override
	final public void onError(String status, int statusCode) {
		// keep the response text for the two error codes
		if (statusCode == -3
			 || statusCode == -1)
		 activity.lastBadHtml = status;
	}	
}
