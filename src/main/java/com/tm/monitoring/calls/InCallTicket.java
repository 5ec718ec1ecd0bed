package com.tm.monitoring.calls;

import com.tm.system.SystemInfo;

import java.util.List;

/**
 * The phase of a call from off-hook to hang-up.
 */
public class InCallTicket extends CallSession {

	private final RadioHistory radioHistory = new RadioHistory();

	public InCallTicket(long rxBytes, long txBytes, List<CellSnapshot> samples, int networkType, StringBuilder networkName, int cellInfoCount) {
		super(rxBytes, txBytes, samples, networkType, networkName, cellInfoCount);
		startTime = SystemInfo.getCurrentTimestamp();
	}

	public RadioHistory getRadioHistory() {
		return radioHistory;
	}
}
