package com.tm.usage;

import com.tm.monitoring.CoreMediator;
import com.tm.util.TrafficFormat;

import java.util.Locale;

/**
 * Texts of the middle generation's connection records.
 */
public final class UsageFormat {

	private UsageFormat() {
	}

	public static String formatTraffic(long bytes) {
		return TrafficFormat.formatBytes(CoreMediator.getContext(), bytes, 1);
	}

	public static String formatPing(double ms) {
		return String.format(Locale.US, "%.1f ms", ms);
	}
}
