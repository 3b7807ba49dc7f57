/*
 * Stand-in for the ad service, which is not rebuilt: it loads no ad and leaves the ad layout
 * (R.id.contentAdLayout) empty. The README names it.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	/** Would load an ad into adLayout; loads nothing. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/** Would refresh the ads when the screen comes back; does nothing. */
	public static void refresh() {
	}
}
