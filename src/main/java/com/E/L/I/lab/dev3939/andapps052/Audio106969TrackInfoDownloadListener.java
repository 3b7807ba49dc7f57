/*
 * Bound to one AudioItem on Audio106969: a successful fetch goes to showTrackInfoDialog with that
 * item, and some errors record the returned HTML.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio106969TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
   final Audio106969 outer;
   final AudioItem item;

   Audio106969TrackInfoDownloadListener(final Audio106969 outer, final AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo2 trackInfo2)
   {
      // The result is passed on as received; there is no null check here.
      outer.showTrackInfoDialog(item, trackInfo2);
   }

   @Override
   public final void onError(final String memberHtml, final int memberHttpRespCode)
   {
      // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other error codes are ignored
      // here.
      switch (memberHttpRespCode)
      {
         case -3:
         case -1:
            outer.lastBadHtml = memberHtml;
            break;
      }
   }
}
