/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be obtained; since it touches the UI, it must run on the UI thread.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106966ErrorTask implements Runnable {

    final Audio106966 tracklistActivity;

    Audio106966ErrorTask(Audio106966 tracklistActivity) {

        this.tracklistActivity = tracklistActivity;
    }

    @Override
    public final void run() {

        tracklistActivity.removeDialog(3);
        Toast.makeText(tracklistActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
