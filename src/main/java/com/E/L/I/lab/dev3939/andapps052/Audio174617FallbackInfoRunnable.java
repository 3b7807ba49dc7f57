/*
 * Runnable that opens dialog 2 on Audio174617 for one item using only the item's title and
 * description; artist, album, year and shoutcast are set to empty strings.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio174617FallbackInfoRunnable implements
			Runnable {

		final com.E.L.I.lab.dev3939.andapps052.AudioItem item;
		final Audio174617 outer;

		Audio174617FallbackInfoRunnable(Audio174617 outer,
				com.E.L.I.lab.dev3939.andapps052.AudioItem audioitem) {
			this.outer = outer;
			item = audioitem;
		}

		@Override
		public final void run() {
			// Fallback that shows only the item's title and description. Unlike the loaded path,
			// the dialog is prepared before the fields are set.
			outer.removeDialog(3);
			outer.resetBlinkTimer();
			outer.stopRefreshAnimation();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			// The playlist adapter is refreshed after every field is set and before
			// showingTrackInfo is raised.
			outer.refreshPlaylistAdapter();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}

	}
