package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Ends a failed track-info lookup on the owner screen: the progress dialog is taken down and the
 * unable_to_get_track_info message is shown as a toast.
 */
final class Audio106984ErrorToast implements Runnable {
    final Audio106984 owner;

    Audio106984ErrorToast(Audio106984 owner1) {
        owner = owner1;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
