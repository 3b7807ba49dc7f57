/*
 * On Audio106969, it also stops the blinking, refreshes the playlist view and starts the refresh
 * spinner around filling the fields. Unlike the other listeners, it never resets a scroll offset,
 * task or pending item.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Removes dialog 3 and fills the track fields from the item and the fetched info before showing
 * dialog 2.
 */
final class Audio106969TrackInfoReadyListener implements TrackInfoListener
{
   final Audio106969 outer;
   final AudioItem item;

   Audio106969TrackInfoReadyListener(final Audio106969 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      outer.removeDialog(3);  // now that we are ready to display the track info

      // Blinking stops before any field is written, and the spinner starts only after
      // showingTrackInfo is set.
      outer.stopBlinking();

      outer.trackInfoTitle = item.title;

      // With null info, artist, album and year are blanked. Title and description still come from
      // the item.
      if (trackInfo != null)
      {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }

      // Shoutcast is always cleared on this path, whatever the result.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;

      outer.refreshPlaylistView();

      outer.showingTrackInfo = true;
      outer.startRefreshSpinner();
      outer.showDialog(2);
   }
}
