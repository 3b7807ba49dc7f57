/*
 * Bridges one metadata fetch back to the Audio174609 screen that started it: track info goes to
 * showTrackInfo together with the item it was fetched for, and failures with code -3 or -1 leave
 * their text on the screen's lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class StreamInfoCallback
  implements MetadataFetchTask.DownloadListener
{
  final Audio174609 owner;
  final AudioItem item;
  
  StreamInfoCallback(Audio174609 audio, AudioItem audio2)
  {
    this.owner = audio;
    this.item = audio2;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    this.owner.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String badUrl, int code)
  {
    // Only codes -3 and -1 keep the returned text
    switch (code)
    {
    case -3: 
    case -1: 
      break;
    default: 
      return;
    }
    // Each kept failure overwrites the previous text; nothing here clears it on other codes or on
    // success.
    owner.lastBadHtml = badUrl;
  }
}
