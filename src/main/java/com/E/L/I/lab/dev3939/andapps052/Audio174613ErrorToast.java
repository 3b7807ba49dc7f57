/*
 * Runnable that removes dialog 3 from Audio174613 and then shows a long toast built from the
 * unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio174613ErrorToast implements Runnable {
    final Audio174613 audio;

    Audio174613ErrorToast(Audio174613 mainActivity) {
        audio = mainActivity;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
