/*
 * Its single run() dismisses dialog 3 before showing the long toast, with the Audio106971 passed
 * to the constructor serving as the Context.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio106971ErrorToast implements java.lang.Runnable {
	final com.E.L.I.lab.dev3939.andapps052.Audio106971 activity;
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	 Audio106971ErrorToast(com.E.L.I.lab.dev3939.andapps052.Audio106971 audio_106971) {
		activity = audio_106971;
	}
}
