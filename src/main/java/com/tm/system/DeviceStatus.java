package com.tm.system;

/**
 * The device's state as the middle generation asks for it.
 */
public final class DeviceStatus {

	private DeviceStatus() {
	}

	/**
	 * True while a data connection is up.
	 */
	public static boolean hasDataCoverage() {
		return ConnectivityUtil.isConnected();
	}
}
