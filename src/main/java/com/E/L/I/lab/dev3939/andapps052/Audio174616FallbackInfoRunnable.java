/*
 * Runnable that opens dialog 2 for one item when only the item can supply track info. It writes
 * straight into Audio174616's fields rather than going through helper calls.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio174616FallbackInfoRunnable
  implements Runnable
{
  final Audio174616 outer;
  final AudioItem item;

  Audio174616FallbackInfoRunnable(Audio174616 audio, AudioItem audioItem)
  {
    outer = audio;
    item = audioItem;
  }
  
  /**
   * Same result as a null TrackInfo: the title and description come from the item and the other
   * fields are blanked so earlier track values do not stay.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // The task and the item references are both cleared before dialog 2 opens, so the activity no
    // longer holds this fetch.
    outer.trackInfoTask = null;
    outer.trackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
