/*
 * Receives the finished track-info fetch for one AudioItem and turns it into the Audio106971
 * activity's info dialog. It writes the activity's shared trackInfo fields and clears currentTask
 * and pendingItem, so the fetch no longer counts as in flight. Only then does it call
 * showDialog(2), which reads those fields.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106971TrackInfoListener implements com.E.L.I.lab.dev3939.andapps052.TrackInfoListener {
	final com.E.L.I.lab.dev3939.andapps052.Audio106971 activity;
	final com.E.L.I.lab.dev3939.andapps052.AudioItem item;
	@Override
	public final void onTrackInfo(com.E.L.I.lab.dev3939.andapps052.TrackInfo info) {
		// Dialog 3 is removed and the finished fetch forgotten first; every field is set below,
		// so fields from a previous item don't linger in dialog 2.
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog with artist, album and year blank; title and
		// description always come from the item.
		if (info == null) {
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		} else {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset is reset so the new item's sheet opens at the top, not at the previous
		// item's offset.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}

	 Audio106971TrackInfoListener(com.E.L.I.lab.dev3939.andapps052.Audio106971 audio_106971, com.E.L.I.lab.dev3939.andapps052.AudioItem audioitem) {
		activity = audio_106971;
		item = audioitem;
	}
}
