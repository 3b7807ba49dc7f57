/*
 * Reads the player type stored under "playerType" in the default SharedPreferences.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback preferences, read again on every screen start. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type that the app's preferences hold; STREAM until one is set. */
	public static PlayerType getPlayerType(Context context) {
		// Enum.valueOf throws IllegalArgumentException for a stored name other than STREAM.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("playerType", PlayerType.STREAM.name()));
	}
}
