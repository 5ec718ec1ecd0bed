package com.tm.device;

import android.app.PendingIntent;
import android.os.SystemClock;

import com.tm.platform.ServiceLocator;
import com.tm.speedtest2.model.NetworkType;
import com.tm.system.SystemInfo;
import com.tm.util.Utils2;

/**
 * The middle generation's device helpers, over the platform wrappers.
 */
public final class DeviceUtil {

	private DeviceUtil() {
	}

	public static int getSdkVersion() {
		return ServiceLocator.getSdkVersion();
	}

	/**
	 * Wall-clock time in milliseconds.
	 */
	public static long currentTime() {
		return SystemInfo.getCurrentTimestamp();
	}

	/**
	 * Milliseconds since boot, for intervals that a clock change must not upset.
	 */
	public static long getTimestamp() {
		return SystemClock.elapsedRealtime();
	}

	public static long currentTimeMillis() {
		return currentTime();
	}

	public static long elapsedRealtime() {
		return getTimestamp();
	}

	/**
	 * Sends the intent once the delay in milliseconds has passed.
	 */
	public static void setAlarm(PendingIntent intent, long delay) {
		ServiceLocator.getAlarm().setDelayedAlarm(intent, delay);
	}

	public static void runOnMainThread(Runnable task) {
		Utils2.runOnMainThread(task);
	}

	/**
	 * A new speed-test record of the device at this moment.
	 */
	public static NetworkType getCurrentState() {
		return new NetworkType(currentTime());
	}
}
