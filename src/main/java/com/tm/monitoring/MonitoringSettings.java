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
}
