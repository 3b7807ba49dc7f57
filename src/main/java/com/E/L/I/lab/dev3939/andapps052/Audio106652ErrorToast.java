/*
 * Runnable that closes the owner's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106652ErrorToast implements Runnable
{
   final Audio106652 owner;

   Audio106652ErrorToast(Audio106652 owner)
   {
      this.owner = owner;
   }

   
   @Override
   public final void run()
   {
      // dialog 3: shown while the track info is being fetched
      owner.removeDialog(3);
      Toast.makeText(owner,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
   }
}
