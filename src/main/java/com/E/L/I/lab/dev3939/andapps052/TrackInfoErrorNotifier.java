/*
 * Runnable that closes dialog 3 on its Audio106658 owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable
{
	final Audio106658 owner;

	TrackInfoErrorNotifier(Audio106658 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
