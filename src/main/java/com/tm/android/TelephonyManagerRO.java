package com.tm.android;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

/** {@link ITelephonyManager} read from the device's TelephonyManager. */
public class TelephonyManagerRO implements ITelephonyManager {
	private final TelephonyManager tm;

	public TelephonyManagerRO(TelephonyManager _tm) {
		tm = _tm;
	}

	@Override
	@SuppressWarnings("deprecation")
	public CellLocation getCellLocation() {
		try {
			return tm != null ? tm.getCellLocation() : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	@Override
	public boolean isNetworkRoaming() {
		return tm != null && tm.isNetworkRoaming();
	}

	@Override
	public String getNetworkMCC() {
		return mcc(tm != null ? tm.getNetworkOperator() : null);
	}

	@Override
	public String getSimMCC() {
		return mcc(tm != null ? tm.getSimOperator() : null);
	}

	private static String mcc(String _operator) {
		return _operator != null && _operator.length() >= 3 ? _operator.substring(0, 3) : null;
	}
}
