/*
 * Keeps the Audio489418 activity and the AudioItem passed in at construction, so the callbacks of
 * one fetch task always reach the same pair. A failure only touches lastBadHtml here; nothing is
 * shown to the user from this class.
 */
package com.E.L.I.lab.dev3939.andapps052;

/**
 * Passes a finished download to the activity together with the item it was started for.
 */
final class Audio489418DownloadListener implements MetadataFetchTask.DownloadListener {
	
    final Audio489418 activity;
    final AudioItem item;

    Audio489418DownloadListener(Audio489418 audio489418, AudioItem audioitem) {
        activity = audio489418;
        item = audioitem;
    }

   @Override
   public void onTrackInfo(TrackInfo2 trackInfo) {
         
        activity.showTrackInfo(item, trackInfo);
    }

   @Override
   public void onError(String s, int i) {
        // Only errors -3 and -1 keep the text in lastBadHtml; other codes are dropped.
        if(i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
   }
}
