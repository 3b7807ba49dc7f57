/*
 * Closes dialog 3 on the given Audio106964 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106964ErrorToast implements Runnable {
  final Audio106964 audio;

  Audio106964ErrorToast(Audio106964 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 has already been removed.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
