package com.tm.monitoring;

import com.tm.util.CellLocationContainer;

/** One connection setup test of the oldest engine: where, on which network and how long it took. */
public class ConnectionSetup {

	public long ts;
	public String networkOperator = "";
	public int networkType;
	public final CellLocationContainer cell = new CellLocationContainer();
	public int signalStrength;
	public long geoLocation;
	public int geoAccuracy = -1;
	public String geoProvider = "";
	/** Milliseconds; negative when the setup failed. */
	public int delay;
	public int totalDelay;
	public int errorCode;
	public int accessTypePre;
	public int accessTypePost;
	public int httpCode;
	public int length;
	public String errorMsg = "";

	public long getTs() { return ts; }
	public void setTs(long ts) { this.ts = ts; }
	public String getNetworkOperator() { return networkOperator; }
	public void setNetworkOperator(String networkOperator) { this.networkOperator = networkOperator; }
	public int getNetworkType() { return networkType; }
	public void setNetworkType(int networkType) { this.networkType = networkType; }
	public CellLocationContainer getCell() { return cell; }
	public long getGeoLocation() { return geoLocation; }
	public void setGeoLocation(long geoLocation) { this.geoLocation = geoLocation; }
	public int getSignalStrength() { return signalStrength; }
	public void setSignalStrength(int signalStrength) { this.signalStrength = signalStrength; }
	public int getDelay() { return delay; }
	public void setDelay(int delay) { this.delay = delay; }
}
