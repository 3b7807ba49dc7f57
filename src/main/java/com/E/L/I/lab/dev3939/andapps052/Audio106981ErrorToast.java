/*
 * Runnable that ends a track-info wait on the Audio106981 screen it holds. It touches a dialog and
 * a Toast, so it has to run on that screen's UI thread.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audio106981ErrorToast implements Runnable {
    final Audio106981 audio;

    Audio106981ErrorToast(final Audio106981 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
