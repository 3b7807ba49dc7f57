/*
 * A Runnable that discards the progress dialog, clears the activity's lookup state and opens the
 * track info dialog using only fields taken from the AudioItem. It writes the activity's shared
 * trackInfo fields and calls showDialog and removeDialog, so it belongs on the main thread.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Fills the info dialog with only the item's title and description. Unlike the loaded path, the
 * pending item is cleared before the fields are set.
 */
final class AssetErrorRunnable implements Runnable {
	
	private final Audio489411 outer;
	private final AudioItem item;

	AssetErrorRunnable(Audio489411 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {

		// removeDialog discards dialog 3 instead of just hiding it, so the next lookup builds and
		// prepares a fresh one.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		
		outer.trackInfoTitle = item.title;
		// Artist, album, year and stream status are blanked, so onPrepareDialog hides their
		// sections and no values from an earlier item remain.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// The info dialog opens at the top for the new item.
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		
	}
	
}
