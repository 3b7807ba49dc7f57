/*
 * Runnable that shows dialog 2 from the item alone. Before the fields are set it calls
 * showTimeLabel and stopRefreshSpinner on Audio489413. After the fields are set it refreshes the
 * list and raises showingTrackInfo.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * This is the fallback when no track info is available. Everything except the title and
 * description is left empty.
 */
final class Audio489413FallbackInfoRunnable implements Runnable {
	final Audio489413 outer;
	final AudioItem item;
	Audio489413FallbackInfoRunnable(Audio489413 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same order as the listener path: close dialog 3, stop waiting, then show dialog 2.
		outer.removeDialog(3);
		outer.showTimeLabel();
		outer.stopRefreshSpinner();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
