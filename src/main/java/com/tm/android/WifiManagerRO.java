package com.tm.android;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** {@link IWifiManager} read from the device's WifiManager. */
public class WifiManagerRO implements IWifiManager {
	private final WifiManager wm;

	public WifiManagerRO(WifiManager _wm) {
		wm = _wm;
	}

	@Override
	public String getBSSID() {
		final WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
		return info != null ? info.getBSSID() : null;
	}
}
