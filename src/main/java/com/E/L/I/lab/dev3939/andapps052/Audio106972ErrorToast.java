/*
 * A Runnable posted to report a failed track-info lookup on the Audio106972 activity; it holds
 * only that activity.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class Audio106972ErrorToast
implements Runnable
{
	final Audio106972 owner;
	Audio106972ErrorToast(Audio106972 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed first, then a long toast reports the failure.
		owner.removeDialog(3);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();

	}
}
