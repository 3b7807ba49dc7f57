/*
 * Fills the activity's track-info fields from the audio item's title and description alone,
 * blanking artist, album, year and shoutcast, then swaps dialog 3 for dialog 2, stops blinking,
 * starts the refresh spinner and refreshes the playlist view.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class TrackInfoFallbackTask implements Runnable
{
   final Audio106969 outer;
   final AudioItem item;

   TrackInfoFallbackTask(final Audio106969 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);

      outer.stopBlinking();
      outer.startRefreshSpinner();

      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      outer.refreshPlaylistView();

      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
