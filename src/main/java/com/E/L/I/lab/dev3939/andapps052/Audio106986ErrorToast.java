package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Runnable that reports a failed track-info lookup on the owning screen. It holds only the screen
 * and no item, so any failed lookup can use it.
 */
final class Audio106986ErrorToast implements Runnable {
    final Audio106986 audio;
    
    Audio106986ErrorToast(Audio106986 audio) {
      this.audio = audio;
    }
  
    @Override
    public final void run() {
      // Removes dialog 3 first, then shows a long toast saying the track info could not be
      // fetched.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
