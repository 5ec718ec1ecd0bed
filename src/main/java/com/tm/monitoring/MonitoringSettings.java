package com.tm.monitoring;

/**
 * The middle generation's view of the app's settings in the client config.
 */
public class MonitoringSettings {

	public boolean isPlus() {
		final CoreConfig config = CoreMediator.getClientConfig();
		return config != null && config.isTmPlus();
	}

	/** The Facebook app id of the old core's configuration. */
	public String getFacebookAppId() {
		return TMCoreMediator.getTMConfiguration().getFacebookAppId();
	}

	public boolean isPlusVersion() {
		return isPlus();
	}

	/**
	 * The file of the app's own settings (PreferenceStore), which the middle settings screen edits.
	 */
	public String getSharedPrefsName() {
		return "tm_view_prefs";
	}

	// Engineering and friendly-user mode are switched by code pairs of takt values that no file of
	// this build holds (the middle generation's EngineeringCodes): the switches stay shut, and no
	// takt a user can enter (seconds, not negative) matches the pairs below.

	public boolean canEnableEngineeringMode() {
		return false;
	}

	public boolean isEngineeringModeActive() {
		return false;
	}

	public boolean isFriendlyUserModeActive() {
		return false;
	}

	public int[] getEngineeringTakts() {
		return new int[] { -1, -1 };
	}

	public int[] getFriendlyTakts() {
		return new int[] { -1, -1 };
	}
}
