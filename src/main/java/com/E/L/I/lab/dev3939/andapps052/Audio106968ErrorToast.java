/*
 * Closes dialog 3 on Audio106968 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106968ErrorToast implements Runnable
{

    final Audio106968 activity;
    
    Audio106968ErrorToast(Audio106968 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
