/*
 * Does its whole job in run(): dialog 3 comes down before the long toast goes up, and it holds no
 * state besides the Audio106965 activity.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Closes the progress dialog
 * and tells the user we were unable to get the track information.
 */
final class Audio106965TrackInfoErrorNotifier implements Runnable {
    final Audio106965 outer;
    Audio106965TrackInfoErrorNotifier(Audio106965 audio106965) {
        outer = audio106965;
    }
    @Override
    public final void run() {
        // Only removes dialog 3. Unlike ShowTrackInfoFallback, it does not stop track info loading
        // or remove the timeout.
        outer.removeDialog(3);
        // The activity is the Context for the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
