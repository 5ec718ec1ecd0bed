package com.tm.monitoring;

import com.tm.storage.prefs.Prefs;

/**
 * Tells whether the app runs in another version than the one its reports were last sent with.
 */
public final class VersionTracker {

	public enum UpdateState {
		UNCHANGED,
		UPDATED
	}

	private VersionTracker() {
	}

	/**
	 * UPDATED while the app code the reports carry differs from the version code of the build.
	 */
	public static UpdateState checkUpdate() {
		int versionCode = CoreMediator.getClientConfig().getVersionCode();
		return CoreMediator.getAppCode() != versionCode ? UpdateState.UPDATED : UpdateState.UNCHANGED;
	}

	/**
	 * Stores the version code of the build as the last known one.
	 */
	public static void persist() {
		Prefs.setVersionCode(CoreMediator.getClientConfig().getVersionCode());
	}
}
