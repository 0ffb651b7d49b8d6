package com.VeldeRel;

import java.util.Locale;

/**
 * Formats a playback position for the time text of the controls.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Minutes and seconds of a position in milliseconds, as "m:ss"; an hour or more gives
	 * "h:mm:ss". For example 0 gives "0:00", 65000 "1:05" and 3725000 "1:02:05".
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
