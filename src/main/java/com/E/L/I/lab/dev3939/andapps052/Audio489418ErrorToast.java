/*
 * Runnable bound to one Audio489418. That activity is both the owner of dialog 3 and the Context
 * for a long toast built from the unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio489418ErrorToast implements Runnable {

    final Audio489418 activity;

    Audio489418ErrorToast(Audio489418 audio489418) {
        activity = audio489418;
    }

    /**
     * Closes dialog 3 and tells the user track info could not be fetched.
     */
    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
