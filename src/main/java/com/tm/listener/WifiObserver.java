/*
 * Dispatches four Wi-Fi broadcasts to WifiListener callbacks: scan results, network state, RSSI
 * and Wi-Fi enabled state. startListening registers one filter for all four through
 * BroadcastObserver. onReceive2 switches on the action and reads the matching extra. Scan results
 * are the exception: they are fetched from the platform accessor when the broadcast arrives. Any
 * failure during extraction is reported through CoreMediator, and that broadcast reaches no
 * listener.
 */
package com.tm.listener;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.TelephonyManagerAccess;
import com.tm.util.Logger;

import java.util.List;

public class WifiObserver extends BroadcastObserver<WifiListener> {

    /**
     * Used only to read scan results when the scan broadcast arrives. If it is null, scan
     * notifications are skipped.
     */
    private TelephonyManagerAccess wifiInfo;

    WifiObserver(Context applicationContext) {
        super(applicationContext);
        wifiInfo = ServiceLocator.getTelephonyManager();
    }

    @Override
    public void onReceive2(Context context, Intent intent) {
        // A null intent throws at getExtras and ends in the catch.
        try {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            // An empty or null action ends processing before the switch.
            if (TextUtils.isEmpty(action))
                return;

            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    if (wifiInfo != null)
                        notifyScanResults(wifiInfo.getScanResults());
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    if (extras != null) {
                        // Passed on as is, so listeners may receive null when the extra is absent.
                        NetworkInfo networkInfo = (NetworkInfo) extras.get(WifiManager.EXTRA_NETWORK_INFO);
                        notifyNetworkChanged(networkInfo);
                    }
                    break;
                case WifiManager.RSSI_CHANGED_ACTION:
                    if (extras != null) {
                        // Casting a missing extra to int unboxes null and throws
                        // NullPointerException. The catch reports it and no listener is called.
                        int newRssi = (int) extras.get(WifiManager.EXTRA_NEW_RSSI);
                        notifyRssiChanged(newRssi);
                    }
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    if (extras != null) {
                        // Same unboxing rule: a missing state extra skips the notification through
                        // the catch.
                        int wifiState = (int) extras.get(WifiManager.EXTRA_WIFI_STATE);
                        notifyWifiStateChanged(wifiState);
                    }
                    break;
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register ROWifiChangedListener");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        registerReceiver2(intentFilter);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister ROWifiChangedListener");
        unregisterReceiver2();
    }

    @VisibleForTesting
    protected void notifyNetworkChanged(NetworkInfo networkInfo) {
        for (WifiListener listener : getListeners()) {
            listener.onNetworkChanged(networkInfo);
        }
    }

    @VisibleForTesting
    protected void notifyScanResults(List<ScanResult> scanResults) {
        for (WifiListener listener : getListeners()) {
            listener.onScanResultsAvailable(scanResults);
        }
    }

    @VisibleForTesting
    protected void notifyRssiChanged(int newRssi) {
        for (WifiListener listener : getListeners()) {
            listener.onRssiChanged(newRssi);
        }
    }

    @VisibleForTesting
    protected void notifyWifiStateChanged(int wifiState) {
        for (WifiListener listener : getListeners()) {
            listener.onWifiStateChanged(wifiState);
        }
    }
}
