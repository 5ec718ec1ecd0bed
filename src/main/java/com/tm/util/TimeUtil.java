package com.tm.util;

/**
 * The middle generation's name for the date helpers it calls.
 */
public final class TimeUtil {

	private TimeUtil() {
	}

	public static String formatTimestamp(long timestamp) {
		return DateHelper.formatDateTime(timestamp);
	}
}
