package com.E.L.I.lab.dev3939.andapps052;

/**
 * Receives the file-metadata result for one item and opens the screen's track-info dialog (id 2).
 * It writes the screen's fields directly. infoTask is cleared at once, then the text fields are
 * filled, the scroll goes back to 0 and showingTrackInfo is set. pendingItem is cleared just
 * before showDialog(2). The stream-status field is always blanked, whatever the result.
 */
final class Audio106986TrackInfoListener implements TrackInfoListener {
    final Audio106986 audio;
    final AudioItem item;
    
    Audio106986TrackInfoListener(Audio106986 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
  
    @Override
    public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
      this.audio.removeDialog(3);
      this.audio.infoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null info leaves artist, album and year as empty strings. Title and description always
      // come from the item.
      if(info != null) {
        this.audio.trackInfoArtist = info.artist;
        this.audio.trackInfoAlbum = info.album;
        this.audio.trackInfoYear = info.year;
      } else {
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingItem = null;
      this.audio.showDialog(2);
    }
  }
