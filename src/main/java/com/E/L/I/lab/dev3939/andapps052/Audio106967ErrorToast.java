/*
 * Ends a track info lookup on Audio106967 by removing dialog 3 and showing a long toast about the
 * failure.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106967ErrorToast implements Runnable
{
    final Audio106967 activity;

    Audio106967ErrorToast(final Audio106967 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast instead of dialog 2.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
