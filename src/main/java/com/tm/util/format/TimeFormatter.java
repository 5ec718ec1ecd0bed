package com.tm.util.format;

import com.tm.monitoring.CoreMediator;
import com.tm.util.TrafficFormat;

/**
 * The middle generation's formatter of byte counts, through the app's traffic format.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(long bytes, FormatType type) {
		return TrafficFormat.formatBytes(CoreMediator.getContext(), bytes, type == FormatType.INTEGER ? 0 : 2);
	}

	public static String formatVolume(double bytes) {
		return format((long) bytes, FormatType.DECIMAL);
	}

	public static String formatDuration(double seconds) {
		return com.tm.util.TimeFormatter.formatSeconds(seconds);
	}
}
