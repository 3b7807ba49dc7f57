/*
 * Routes the result of one item's metadata fetch back to its Audio106652 owner. A track info
 * result goes straight to showTrackInfo; error codes -3 and -1 store the details in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106652DownloadListener
   implements MetadataFetchTask.DownloadListener
{
   final Audio106652 owner;
   final AudioItem   item;

   Audio106652DownloadListener(Audio106652 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }


   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo)
   {
      owner.showTrackInfo(item, trackInfo);
   }


   @Override
   public final void onError(final String errorDetails, final int code)
   {
      // Any other code is ignored, and lastBadHtml keeps its earlier value.
      switch (code)
      {
         case -3:
         case -1:
            owner.lastBadHtml = errorDetails;
            break;
      }
   }
}
