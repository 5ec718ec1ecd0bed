package com.tm.observer;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Told of the Wi-Fi broadcasts.
 */
public interface WifiListener {
	void onNetworkStateChanged(NetworkInfo networkInfo);

	void onScanResults(List<ScanResult> scanResults);

	void onRssiChanged(int rssi);

	void onWifiStateChanged(int wifiState);
}
