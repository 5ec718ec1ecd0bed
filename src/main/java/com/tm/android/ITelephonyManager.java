package com.tm.android;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

/** The telephony values the engine reads, so that a test can hand in its own. */
public interface ITelephonyManager {
	CellLocation getCellLocation();

	boolean isNetworkRoaming();

	/** Mobile country code of the network, or null when unknown. */
	String getNetworkMCC();

	/** Mobile country code of the SIM, or null when unknown. */
	String getSimMCC();

	/** MCC and MNC of the network, "" when unknown. */
	String getNetworkOperator();

	int getNetworkType();

	void listen(PhoneStateListener _listener, int _events);
}
