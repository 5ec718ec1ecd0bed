package com.tm.traffic2;

import com.tm.util.DateHelper;

/**
 * One data connection state change of DataConnectionTrace. toString gives the stored form, the
 * eleven fields joined by "|" and ended by "/"; toTraceString the form in the "DCST" report.
 */
class DataConnectionEntry {
	private long timestamp;
	private int state;
	private int networkType;
	private int firstEntry;
	private String operator;
	private String cellInfo;
	private int cellNetworkType;
	private boolean roaming;
	private int dataCellType;
	private int serviceState;
	private int connectionState;

	long getTimestamp() {
		return timestamp;
	}

	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	void setFirstEntry(int firstEntry) {
		this.firstEntry = firstEntry;
	}

	void setOperator(String operator) {
		this.operator = operator;
	}

	void setCellInfo(String cellInfo) {
		this.cellInfo = cellInfo;
	}

	void setCellNetworkType(int cellNetworkType) {
		this.cellNetworkType = cellNetworkType;
	}

	void setRoaming(boolean roaming) {
		this.roaming = roaming;
	}

	void setDataCellType(int dataCellType) {
		this.dataCellType = dataCellType;
	}

	void setServiceState(int serviceState) {
		this.serviceState = serviceState;
	}

	void setConnectionState(int connectionState) {
		this.connectionState = connectionState;
	}

	private String fields(String time) {
		return time + "|" + state + "|" + networkType + "|" + firstEntry + "|" + operator + "|" + cellInfo + "|"
				+ cellNetworkType + "|" + (roaming ? 1 : 0) + "|" + dataCellType + "|" + serviceState + "|" + connectionState;
	}

	@Override
	public String toString() {
		return fields(Long.toString(timestamp)) + "/";
	}

	/**
	 * e{time|state|network type|first|operator|cell|cell network type|roaming|signal|service
	 * state|connection state}, the time in hex.
	 */
	String toTraceString() {
		return "e{" + fields(DateHelper.formatHexTime(timestamp)) + "}";
	}
}
