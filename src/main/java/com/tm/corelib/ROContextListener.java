package com.tm.corelib;

/**
 * The host app's listener for the RO-CoreLib's service.
 */
public interface ROContextListener {

	void onServiceStarted();

	void onServiceTerminated();
}
