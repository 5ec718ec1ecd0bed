package com.tm.android;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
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

	@Override
	public String getNetworkOperator() {
		final String operator = tm != null ? tm.getNetworkOperator() : null;
		return operator != null ? operator : "";
	}

	@Override
	@SuppressWarnings("deprecation")
	public int getNetworkType() {
		try {
			return tm != null ? tm.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
		} catch (SecurityException e) {
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
	}

	@Override
	public void listen(PhoneStateListener _listener, int _events) {
		if (tm != null) tm.listen(_listener, _events);
	}

	private static String mcc(String _operator) {
		return _operator != null && _operator.length() >= 3 ? _operator.substring(0, 3) : null;
	}
}
