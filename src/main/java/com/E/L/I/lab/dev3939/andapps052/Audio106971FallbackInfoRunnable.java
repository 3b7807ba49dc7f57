/*
 * As a Runnable, it replaces progress dialog 3 with track-info dialog 2 using only what the
 * AudioItem carries, without any fetched metadata. It calls the activity's showCurrentTimeView and
 * updateRefreshMenu first. It then writes the activity's shared trackInfo fields and the
 * showingTrackInfo flag, and calls showDialog(2) last, so the dialog reads the values just set.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Shows the item's own title and description, with every other track-info field blank.
 */
final class Audio106971FallbackInfoRunnable implements java.lang.Runnable {
	final com.E.L.I.lab.dev3939.andapps052.Audio106971 activity;
	final com.E.L.I.lab.dev3939.andapps052.AudioItem item;
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.showCurrentTimeView();
		// Unlike Audio106971TrackInfoListener, the view is prepared before the fields are set
		// and bound.
		activity.updateRefreshMenu();
		activity.trackInfoTitle = item.title;
		// Chained assignment: all four fields end up holding the same empty string.
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear =
			activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	 Audio106971FallbackInfoRunnable(com.E.L.I.lab.dev3939.andapps052.Audio106971 audio_106971, com.E.L.I.lab.dev3939.andapps052.AudioItem audioitem) {
		activity = audio_106971;
		item = audioitem;
	}
}
