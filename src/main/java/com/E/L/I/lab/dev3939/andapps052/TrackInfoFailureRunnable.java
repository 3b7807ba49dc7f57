/*
 * When run, closes the owner's dialog 3 and shows the unable_to_get_track_info string in a long
 * toast, using the owner as the toast's context.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio106976 owner;

	TrackInfoFailureRunnable(Audio106976 parOwner) {
		this.owner = parOwner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog( 3 );
		Toast toast =
			Toast.makeText( this.owner, R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG );
		toast.show();
	}
}
