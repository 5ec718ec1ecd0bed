package com.tm.monitoring;

import com.tm.system.ConnectivityUtil;

/**
 * State of the current monitoring session: whether traces are recorded and on which network.
 */
public class SessionRecorder {

	/**
	 * Traces are recorded while the trace engine runs.
	 */
	public boolean isRecording() {
		return CoreMediator.getEngine() != null;
	}

	public boolean isWifiOn() {
		return ConnectivityUtil.isWifiConnected();
	}

	public boolean isRoaming() {
		return ConnectivityUtil.isRoaming();
	}
}
