/*
 * Holds only the Audio106975 activity; when run, it reports a failed track-info lookup there with
 * a long toast.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106975ErrorToast implements Runnable {

    final Audio106975 activity;

    Audio106975ErrorToast(Audio106975 audio106975) {
        super();
        activity = audio106975;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
