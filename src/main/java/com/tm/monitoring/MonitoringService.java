package com.tm.monitoring;

/**
 * The middle generation's name for the running monitoring service, as its settings dialogs ask it.
 */
public class MonitoringService {

	private static final MonitoringService instance = new MonitoringService();

	private MonitoringService() {
	}

	public static MonitoringService getInstance() {
		return instance;
	}

	public boolean isEngineeringModeAllowed() {
		return Monitor.getSettings().canEnableEngineeringMode();
	}
}
