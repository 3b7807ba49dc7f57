/*
 * Runnable holding one Audio92332. It uses that object both to remove dialog 3 and as the Context
 * of a long toast built from the unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio92332ErrorToast implements Runnable {
    final Audio92332 audio;

    Audio92332ErrorToast(Audio92332 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3, then tells the user the track info was unavailable.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
