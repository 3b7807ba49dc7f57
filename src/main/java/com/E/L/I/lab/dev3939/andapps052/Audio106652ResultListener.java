/*
 * Receives the TrackInfo result for one item and copies it into the owner's track info fields,
 * then shows the track info dialog. The item supplies title and description, and the result
 * supplies artist, album and year.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106652ResultListener implements TrackInfoListener
{
   final Audio106652 owner;
   final AudioItem   item;

   Audio106652ResultListener(Audio106652 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }


   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // dialog 3: shown while the track info is being fetched
      owner.removeDialog(3);

      owner.pendingTask = null;

      owner.trackInfoTitle = item.title;
      // A null result still opens the dialog, with artist, album and year left empty.
      if (trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;

      // The dialog opens scrolled to the top.
      owner.trackInfoScrollY = 0;

      owner.showingTrackInfo = true;

      owner.pendingItem = null;

      // dialog 2: the track info dialog
      owner.showDialog(2);
   }
}
