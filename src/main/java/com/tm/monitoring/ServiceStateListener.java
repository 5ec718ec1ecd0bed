package com.tm.monitoring;

/**
 * Hears when the monitoring service has started and when it has ended.
 */
public interface ServiceStateListener {

	void onStarted();

	void onTerminated();
}
