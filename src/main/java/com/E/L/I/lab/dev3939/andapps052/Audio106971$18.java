package com.E.L.I.lab.dev3939.andapps052;

/**
 * Shows the item's own title and description, with every other track-info field blank.
 */
final class Audio106971$18 implements java.lang.Runnable {
	final com.E.L.I.lab.dev3939.andapps052.Audio106971 this$0;
	final com.E.L.I.lab.dev3939.andapps052.AudioItem val$item;
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.showCurrentTimeView();
		// Unlike $17, the view is prepared before the fields are set and bound.
		this$0.updateRefreshMenu();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear =
			this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	 Audio106971$18(com.E.L.I.lab.dev3939.andapps052.Audio106971 audio_106971, com.E.L.I.lab.dev3939.andapps052.AudioItem audioitem) {
		this$0 = audio_106971;
		val$item = audioitem;
	}
}
