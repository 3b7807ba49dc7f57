/*
 * A Runnable that, when run, calls removeDialog(3) on the screen and shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Reports failure with a long toast and leaves the track info fields unchanged.
 */
final class NoPendingItemRunnable implements Runnable {
	
	private final Audio489411 outer;

	NoPendingItemRunnable(Audio489411 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
