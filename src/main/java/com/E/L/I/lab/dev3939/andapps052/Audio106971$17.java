package com.E.L.I.lab.dev3939.andapps052;

final class Audio106971$17 implements com.E.L.I.lab.dev3939.andapps052.TrackInfoListener {
	final com.E.L.I.lab.dev3939.andapps052.Audio106971 this$0;
	final com.E.L.I.lab.dev3939.andapps052.AudioItem val$item;
	@Override
	public final void onTrackInfo(com.E.L.I.lab.dev3939.andapps052.TrackInfo info) {
		// Dialog 3 is removed and the finished fetch forgotten first; every field is set below,
		// so fields from a previous item don't linger in dialog 2.
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null info still shows the dialog with artist, album and year blank; title and
		// description always come from the item.
		if (info == null) {
			this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
		} else {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}

	 Audio106971$17(com.E.L.I.lab.dev3939.andapps052.Audio106971 audio_106971, com.E.L.I.lab.dev3939.andapps052.AudioItem audioitem) {
		this$0 = audio_106971;
		val$item = audioitem;
	}
}
