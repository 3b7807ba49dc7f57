/*
 * Closes dialog 3 on the owner and shows a long toast about missing track info, leaving the
 * owner's other fields untouched.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106657ToastRunnable implements Runnable {
    final Audio106657 owner;

    Audio106657ToastRunnable(final Audio106657 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
