/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be got.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class AudioItemErrorToast
  implements Runnable
{
  final Audio174609 owner;
  
  AudioItemErrorToast(Audio174609 audio)
  {
    owner = audio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
