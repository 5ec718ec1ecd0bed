package com.tm.device;

import com.tm.platform.ServiceLocator;
import com.tm.system.SystemInfo;

/**
 * The middle generation's name for the device facts it reads.
 */
public final class DeviceInfo {

	private DeviceInfo() {
	}

	public static int getSdkVersion() {
		return ServiceLocator.getSdkVersion();
	}

	public static long getTimestamp() {
		return SystemInfo.getCurrentTimestamp();
	}
}
