package com.E.L.I.lab.dev3939.andapps052;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio106971$19 implements java.lang.Runnable {
	final com.E.L.I.lab.dev3939.andapps052.Audio106971 this$0;
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	 Audio106971$19(com.E.L.I.lab.dev3939.andapps052.Audio106971 audio_106971) {
		this$0 = audio_106971;
	}
}
