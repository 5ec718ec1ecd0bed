package com.tm.monitoring;

/**
 * The middle generation's view of the app's settings in the client config.
 */
public class MonitoringSettings {

	public boolean isPlus() {
		final CoreConfig config = CoreMediator.getClientConfig();
		return config != null && config.isTmPlus();
	}

	public boolean isPlusVersion() {
		return isPlus();
	}
}
