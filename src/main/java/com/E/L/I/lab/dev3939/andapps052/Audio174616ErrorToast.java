/*
 * Runnable that removes dialog 3 from Audio174616 and then shows a long toast built from the
 * unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio174616ErrorToast
  implements Runnable
{
  final Audio174616 outer;

  Audio174616ErrorToast(Audio174616 audio)
  {
    outer = audio;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
