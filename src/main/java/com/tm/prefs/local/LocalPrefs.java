package com.tm.prefs.local;

import com.tm.storage.prefs.Prefs;

/**
 * The app's own settings of the middle generation, kept in the core's preferences.
 */
public final class LocalPrefs {

	private static final String KEY_SPEEDTEST_WEBSITE = "KEY_SPEEDTEST_WEBSITE";

	private LocalPrefs() {
	}

	/**
	 * The web page that the speed test loads, empty until one is chosen.
	 */
	public static String getSpeedtestWebsite() {
		final String website = Prefs.load(KEY_SPEEDTEST_WEBSITE);
		return website != null ? website : "";
	}

	public static void setSpeedtestWebsite(String website) {
		Prefs.save(KEY_SPEEDTEST_WEBSITE, website);
	}
}
