package com.tm.platform;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tm.platform.api.TelephonyManagerAccess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the WifiManager lazily. When the system service is unavailable, calls return null, an
 * empty result or false.
 */
public class TelephonyManagerWrapper implements TelephonyManagerAccess {

    private Context context;
    private WifiManager wifiManager;

    TelephonyManagerWrapper(Context context) {
        this.context = context;
    }

    private WifiManager getWifiManager() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager;
    }

    @Override
    public WifiInfo getConnectionInfo() {
        if (getWifiManager() != null) {
            return wifiManager.getConnectionInfo();
        }

        return null;
    }

    @Override
    public WifiInfo getWifiInfo() {
        return getConnectionInfo();
    }

    @Override
    public List<ScanResult> getScanResults() {
        if (getWifiManager() != null) {
            try {
                return wifiManager.getScanResults();
            } catch (SecurityException e) {
                // no location permission
            }
        }

        return new ArrayList<>();
    }

    @Override
    public int getWifiState() {
        if (getWifiManager() != null) {
            return wifiManager.getWifiState();
        }

        return WifiManager.WIFI_STATE_UNKNOWN;
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        if (getWifiManager() != null) {
            return wifiManager.getDhcpInfo();
        }

        return null;
    }

    /**
     * Reads the hidden isWifiApEnabled; false when it cannot be called.
     */
    @Override
    public boolean isWifiAvailable() {
        if (getWifiManager() == null) {
            return false;
        }

        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            Object enabled = method.invoke(wifiManager);
            return enabled instanceof Boolean && (Boolean) enabled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Roaming as the telephony service reports it for the default subscription.
     */
    @Override
    public boolean isRoaming() {
        try {
            Boolean roaming = ServiceLocator.getSubscription().isRoaming();
            return roaming != null && roaming;
        } catch (Exception e) {
            return false;
        }
    }
}
