package com.tm.monitoring;

/**
 * When the measurements were last handed to the server.
 */
public class TransmissionState {

	private volatile long lastTransmissionTime;

	public long getLastTransmissionTime() {
		return lastTransmissionTime;
	}

	void setLastTransmissionTime(long time) {
		lastTransmissionTime = time;
	}
}
