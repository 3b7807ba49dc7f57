/*
 * Runnable that opens the track info dialog for an item with no fetched metadata. It closes the
 * progress dialog, clears the pending task and item, takes title and description from the item and
 * blanks the other fields.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106652EmptyTrackInfo implements Runnable
{
   final Audio106652 owner;
   final AudioItem   item;

   Audio106652EmptyTrackInfo(Audio106652 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }


   @Override
   public final void run()
   {
      // dialog 3: shown while the track info is being fetched
      owner.removeDialog(3);

      owner.pendingTask = null;

      owner.pendingItem = null;

      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;

      // The dialog opens scrolled to the top.
      owner.trackInfoScrollY = 0;

      owner.showingTrackInfo = true;

      // dialog 2: the track info dialog
      owner.showDialog(2);
   }
}
