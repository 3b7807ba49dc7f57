/*
 * Holds only the Audio106969 it reports on and changes none of that activity's track fields or
 * flags.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast.
 */
final class Audio106969TrackInfoErrorTask implements Runnable
{
   final Audio106969 outer;

   Audio106969TrackInfoErrorTask(final Audio106969 outer)
   {
      this.outer = outer;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);  // now that we've finished loading the track info
      // The activity serves as the toast's Context.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
