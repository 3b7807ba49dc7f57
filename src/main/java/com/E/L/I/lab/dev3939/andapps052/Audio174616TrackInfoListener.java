/*
 * Writes the result of a track-info lookup for one item into Audio174616's shared fields and opens
 * dialog 2. The title and description are taken from the item, not from the TrackInfo, and the
 * shoutcast field is always blanked.
 */
package com.E.L.I.lab.dev3939.andapps052;

final class Audio174616TrackInfoListener
  implements TrackInfoListener
{
  final Audio174616 outer;
  final AudioItem item;

  Audio174616TrackInfoListener(Audio174616 audio, AudioItem audioItem)
  {
    outer = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Both dialogs are dismissed before dialog 2 is shown with the new fields.
    outer.removeDialog(3);
    outer.stopBlinking();
    outer.trackInfoTitle = item.title;
    // A null result blanks artist, album and year so values from an earlier track do not remain.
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
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The fields must be assigned before this call, which reads them.
    outer.updateAdapter();
    // The flag is raised only after every field is set and updateAdapter has run. The refresh
    // animation is stopped just before dialog 2 is shown.
    outer.showingTrackInfo = true;
    outer.stopRefreshAnimation();
    outer.showDialog(2);
  }
}
