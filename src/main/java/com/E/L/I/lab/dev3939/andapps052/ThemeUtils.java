/*
 * Static helpers that resolve theme attributes through a context: the resource behind an
 * attribute, a context wrapped in another style, and colours read through obtainStyledAttributes
 * with a fallback.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' colours from themes: the toolbar theme that an attribute names, and the text
 * and attribute colours of a theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource (such as a style) that the theme attribute attr holds, or 0 when it is unset. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId is the final resource;
		// when the attribute is absent, resolveAttribute returns false and 0 is returned.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the style themeResId laid over its theme. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getPrimaryColor(Context context) {
		// Falls back to 0, a fully transparent colour, when the theme sets no primary text colour.
		return getColor(context, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or fallback when the theme has none. */
	public static int getSecondaryColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour that the theme attribute attr holds, or 0 when it is unset. */
	public static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallback);
		} finally {
			// Recycled in finally, after getColor has read the int, so the array goes back to the
			// pool even when reading throws.
			values.recycle();
		}
	}
}
