/*
 * Holds only the Audio489413 reference. It uses it both to remove dialog 3 and as the Context the
 * toast is built from, in that order on every run.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio489413ErrorToast implements Runnable {

	final Audio489413 outer;

	Audio489413ErrorToast(Audio489413 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast msg = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		msg.show();		
	}
}
