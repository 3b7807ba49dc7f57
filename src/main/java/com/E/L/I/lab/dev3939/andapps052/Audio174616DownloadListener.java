/*
 * Hands the outcome of a metadata download for one item back to Audio174616. Results go to
 * showTrackInfo with that item.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio174616DownloadListener
  implements MetadataFetchTask.DownloadListener
{
  final Audio174616 outer;
  final AudioItem item;

  Audio174616DownloadListener(Audio174616 audio, AudioItem audioItem)
  {
    outer = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    outer.showTrackInfo(item, info);
  }
  
  /**
   * Only error codes -1 and -3 keep the HTML; all other codes are ignored.
   */
  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    case -1: 
    case -3: 
      // Case -1 falls through to this line, so both codes store the text the same way.
      outer.lastBadUrl = html;
    }
  }
}
