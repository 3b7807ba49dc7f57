/*
 * Handles a track-info result for an Audio174609 owner: it removes dialog 3 and copies the item's
 * title and description plus the artist, album and year into the owner. When info is null those
 * three become blank. It then clears the task and pending item, resets the scroll and shows dialog
 * 2.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class AudioItemCallback
  implements TrackInfoListener
{
  final Audio174609 owner;
  final AudioItem item;
  
  AudioItemCallback(Audio174609 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.trackInfoTitle = item.title;
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(2);
  }
}
