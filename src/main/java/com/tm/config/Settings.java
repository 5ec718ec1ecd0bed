package com.tm.config;

import com.tm.monitoring.CoreMediator;

/**
 * The middle generation's switches of the Wi-Fi monitor.
 */
public class Settings {

    /**
     * SSIDs are written as the core's SSID filter and mask leave them (WifiUtils.resolveSsid);
     * the core has no setting that writes them plainly.
     */
    public static boolean isPlainSsidEnabled() {
        return false;
    }

    public static boolean isWifiMobilityDetectionEnabled() {
        return CoreMediator.getPermissions().isWifiMobilityEnabled();
    }
}
