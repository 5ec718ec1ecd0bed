package com.tm.util.perf;

import android.os.SystemClock;

import com.tm.util.Logger;

/**
 * Logs how long the SDK's public calls take.
 */
public final class PerfLogger {

	private static final String TAG = "RO.Perf";

	private PerfLogger() {
	}

	public static long timestamp() {
		return SystemClock.elapsedRealtime();
	}

	public static long now() {
		return timestamp();
	}

	public static void log(String component, String method, long start, long end) {
		Logger.trace(TAG, component + "." + method + ": " + (end - start) + " ms");
	}

	public static void log(String component, String method, String info, long start, long end) {
		logWithInfo(component, method, info, start, end);
	}

	public static void logWithInfo(String component, String method, String info, long start, long end) {
		Logger.trace(TAG, component + "." + method + " (" + info + "): " + (end - start) + " ms");
	}
}
