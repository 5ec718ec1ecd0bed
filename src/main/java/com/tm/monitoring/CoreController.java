package com.tm.monitoring;

/**
 * Starts and stops the core's trace engine.
 */
public final class CoreController {

	private CoreController() {
	}

	public static void startCore() {
		CoreMediator.startMonitoring();
	}

	public static void stopCore() {
		CoreMediator.stopMonitoring();
	}
}
