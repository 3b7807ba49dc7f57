/*
 * onTrackInfo passes the TrackInfo2 and the bound item to the activity's showTrackInfo, and
 * onError may save the html in lastBadHtml. The constructor sets both fields once.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Bound to one item: on success it shows that item's track info, and on some failures it keeps the
 * returned html.
 */
final class Audio106971DownloadListener implements com.E.L.I.lab.dev3939.andapps052.MetadataFetchTask.DownloadListener{
	final com.E.L.I.lab.dev3939.andapps052.Audio106971 activity;
	final com.E.L.I.lab.dev3939.andapps052.AudioItem item;
	@Override
	public final void onTrackInfo(com.E.L.I.lab.dev3939.andapps052.TrackInfo2 result) {
		// There is no null check; the result goes on exactly as received.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -1 and -3 store the html in lastBadHtml; any other status is ignored.
		switch (status) {
			case -1:
			case -3:
				activity.lastBadHtml = html;
				break;
		}
	}

	 /**
	  * Both fields are final, so the activity and item stay fixed after construction.
	  */
	 Audio106971DownloadListener(com.E.L.I.lab.dev3939.andapps052.Audio106971 audio_106971, com.E.L.I.lab.dev3939.andapps052.AudioItem audioitem) {
		activity = audio_106971;
		item = audioitem;
	}
}
