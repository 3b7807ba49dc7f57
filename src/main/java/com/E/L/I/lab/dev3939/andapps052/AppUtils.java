/*
 * Two static helpers turn the application label into text: one reads the label's string resource
 * id from the application info, and the other resolves an id to its string.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.content.Context;

/**
 * The app's name, which the share text names when no track plays. The screens keep the name's
 * resource id in a field of their own until they need the name.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/** The string resource id of the app's label. */
	public static int getAppNameResId(Context context) {
		// labelRes is 0 when the manifest label is a literal string rather than a resource;
		// getAppName then has no resource to resolve.
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
