package com.tm.monitoring.calls;

import com.tm.system.SystemInfo;

import java.util.List;

/**
 * The ringing phase of an incoming call, with the hashed number of the caller.
 */
public class PreCallTicket extends CallSession {

	private final String number;

	public PreCallTicket(long rxBytes, long txBytes, List<CellSnapshot> samples, String number, int networkType, StringBuilder networkName, int cellInfoCount) {
		super(rxBytes, txBytes, samples, networkType, networkName, cellInfoCount);
		this.number = number;
		startTime = SystemInfo.getCurrentTimestamp();
	}

	String getNumber() {
		return number;
	}
}
