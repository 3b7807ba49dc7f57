/*
 * Drops partial seconds before splitting into minutes and seconds, so 30500 ms gives 0:30 and
 * 125000 ms gives 2:05.
 */
package com.E.L.I.lab.dev3939.andapps052;

import java.util.Locale;

/** Formats a time in milliseconds as a clock reading, m:ss. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
