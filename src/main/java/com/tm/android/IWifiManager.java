package com.tm.android;

/** The Wi-Fi values the engine reads, so that a test can hand in its own. */
public interface IWifiManager {
	/** BSSID of the connected access point, or null when not connected. */
	String getBSSID();
}
