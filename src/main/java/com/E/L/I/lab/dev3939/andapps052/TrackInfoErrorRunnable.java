package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Shows a toast when the track info could not be fetched.
 */
final
class TrackInfoErrorRunnable
implements Runnable {

  final Audio106983 audio;

  TrackInfoErrorRunnable(final Audio106983 audio) {
    super();
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Removes dialog 3 as the other track info paths do, then shows a long toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
