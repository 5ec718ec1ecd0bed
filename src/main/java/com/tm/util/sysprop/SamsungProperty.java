/*
 * Reads a system property only on devices whose manufacturer contains "samsung", checked once at
 * class load; on other devices it always returns null.
 */
package com.tm.util.sysprop;

import android.os.Build;
import android.support.annotation.Nullable;

public class SamsungProperty {
	private static boolean isSamsung = Build.MANUFACTURER == null ? false : Build.MANUFACTURER.toLowerCase().contains(
			"samsung");

	@Nullable
	public static String getProperty(String key) {
		return isSamsung ? SystemProperties.getProperty(key) : null;
	}
}
