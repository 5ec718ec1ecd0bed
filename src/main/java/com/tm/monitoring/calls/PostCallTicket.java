package com.tm.monitoring.calls;

import com.tm.system.SystemInfo;

import java.util.List;

/**
 * The minute after a call ended, in which the phone's way back to data service is watched.
 */
public class PostCallTicket extends CallSession {

	private final RadioHistory radioHistory = new RadioHistory();

	public PostCallTicket(long rxBytes, long txBytes, List<CellSnapshot> samples, int networkType, StringBuilder networkName, int cellInfoCount) {
		super(rxBytes, txBytes, samples, networkType, networkName, cellInfoCount);
		startTime = SystemInfo.getCurrentTimestamp();
	}

	public RadioHistory getRadioHistory() {
		return radioHistory;
	}
}
