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

	// Engineering and friendly-user mode are switched by entering their code pairs as call takts;
	// engineering mode may be enabled only where the configuration allows it, which the current
	// configuration has no flag for.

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
		return EngineeringCodes.getCodes(EngineeringCodes.ENGINEERING_MODE);
	}

	public int[] getFriendlyTakts() {
		return EngineeringCodes.getCodes(EngineeringCodes.FRIENDLY_USER_MODE);
	}
}
