package com.tm.listener;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Callbacks for Wi-Fi RSSI, network info, scan results and Wi-Fi state changes.
 */
public interface WifiListener {
    void onRssiChanged(int newRssi);
    void onNetworkChanged(NetworkInfo networkInfo);
    void onScanResultsAvailable(List<ScanResult> scanResults);
    void onWifiStateChanged(int wifiState);
}
