package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Runnable that closes the screen's progress dialog (id 3) and shows the unable_to_get_track_info
 * toast after a failed lookup.
 */
final class Audio174611ErrorToast
 implements Runnable
{
	final Audio174611 owner;

	Audio174611ErrorToast(Audio174611 audio174611)
	{ 
		owner = audio174611; 
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
