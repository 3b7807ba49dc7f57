package com.E.L.I.lab.dev3939.andapps052;

/**
 * Runnable that shows an item's own title and description as track info when its metadata cannot
 * be read. Before the fields are filled it calls stopTitleBlink and stopRefreshSpin. Unlike the
 * listener path, it leaves infoTask, pendingItem and trackInfoScrollY as they are.
 */
final class Audio106986FallbackInfoRunnable implements Runnable {
    final Audio106986 audio;
    final AudioItem item;
    
    Audio106986FallbackInfoRunnable(Audio106986 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
  
    @Override
    public final void run() {
      // Same result as a null info in Audio106986TrackInfoListener. The display is refreshed right after
      // clearing, before the new fields and flag are set.
      this.audio.removeDialog(3);
      this.audio.stopTitleBlink();
      this.audio.stopRefreshSpin();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshPlaylistView();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
  }
