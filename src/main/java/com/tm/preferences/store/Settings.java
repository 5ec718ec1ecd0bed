package com.tm.preferences.store;

import com.tm.storage.prefs.Prefs;

/**
 * The middle generation's name for the stored settings it reads and writes.
 */
public final class Settings {

	private Settings() {
	}

	public static int getRebootCount() {
		return Prefs.getRebootCount();
	}

	public static void setRebootCount(int count) {
		Prefs.setRebootCount(count);
	}
}
