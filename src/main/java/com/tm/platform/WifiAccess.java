package com.tm.platform;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * The Wi-Fi queries of the middle generation; the platform's Wi-Fi service wrapper answers them.
 */
public interface WifiAccess {

    WifiInfo getConnectionInfo();

    List<ScanResult> getScanResults();

    int getWifiState();
}
