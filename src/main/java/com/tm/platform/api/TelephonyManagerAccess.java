package com.tm.platform.api;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * Queries on the Wi-Fi service.
 */
public interface TelephonyManagerAccess extends com.tm.platform.WifiAccess {

    WifiInfo getConnectionInfo();

    WifiInfo getWifiInfo();

    List<ScanResult> getScanResults();

    int getWifiState();

    DhcpInfo getDhcpInfo();

    /**
     * True while the device shares its connection as a Wi-Fi access point.
     */
    boolean isWifiAvailable();

    boolean isRoaming();
}
