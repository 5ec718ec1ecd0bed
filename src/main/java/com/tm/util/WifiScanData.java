/*
 * Collects BSSIDs from Wi-Fi scan results into two channel-keyed maps, one per band, and remembers
 * the channel and frequency of the access point the device is connected to. startScan only asks
 * the WifiManager to scan; results must be handed to onScanResults, which records scan times,
 * converts each frequency to a channel, updates the connected access point and files the BSSID
 * under its band. The band channel ranges are computed once in the constructor through
 * WifiUtils.frequencyToChannel.
 */
package com.tm.util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.SparseArray;

import com.tm.wifi.WifiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the BSSIDs of wifi scan results, grouped by band and channel.
 */
public class WifiScanData {

    /**
     * Static, so all instances share one lock around the result-filing loop.
     */
    private static final Object SCAN_LOCK = new Object();

    private String connectedBssid = "";

    /**
     * Stay -1 until a scan result matches the connected BSSID.
     */
    private int connectedFrequency = -1;
    private int connectedChannel = -1;

    private SparseArray<List<String>> bssids5Ghz = null;
    private SparseArray<List<String>> bssids2Ghz = null;

    private long firstScanTime = 0L;
    private long lastScanTime = 0L;

    private int channel2GhzMin;
    private int channel2GhzMax;
    private int channel5GhzMin;
    private int channel5GhzMax;

    public WifiScanData() {
        // Channels outside both ranges are ignored when results are filed.
        channel2GhzMin = WifiUtils.frequencyToChannel(2412);
        channel2GhzMax = WifiUtils.frequencyToChannel(2484);
        channel5GhzMin = WifiUtils.frequencyToChannel(5170);
        channel5GhzMax = WifiUtils.frequencyToChannel(5825);

        bssids5Ghz = new SparseArray<>();
        bssids2Ghz = new SparseArray<>();
    }

    public void startScan() {
        WifiManager wifiManager = ConnectivityServices.getWifiManager();
        if (wifiManager != null) {
            wifiManager.startScan();
        }
    }

    public void onScanResults(List<ScanResult> scanResults) {

        // firstScanTime is set once, on the first batch; lastScanTime is set on every batch.
        if (firstScanTime == 0) {
            firstScanTime = System.currentTimeMillis();
        }
        lastScanTime = System.currentTimeMillis();

        synchronized (SCAN_LOCK) {
            for (ScanResult scanResult : scanResults) {
                int channel = WifiUtils.frequencyToChannel(scanResult.frequency);

                updateConnected(scanResult, channel);

                // The 2.4 GHz range is tested first, so a channel falling inside both ranges is
                // filed only under 2.4 GHz.
                if (isIn2Ghz(channel)) {
                    addBssid(bssids2Ghz, scanResult, channel);
                } else if (isIn5Ghz(channel)) {
                    addBssid(bssids5Ghz, scanResult, channel);
                }
            }
        }
    }

    /**
     * Each channel key maps to a list of distinct BSSIDs, and a repeat from a later scan is not
     * added again. Lists keep growing across scans until a clear method is called.
     */
    private void addBssid(SparseArray<List<String>> scanResults, ScanResult scanResult, int channel) {
        if (scanResults.indexOfKey(channel) >= 0) {
            List<String> frequencyResults = scanResults.get(channel);
            if (!frequencyResults.contains(scanResult.BSSID)) {
                frequencyResults.add(scanResult.BSSID);
            }
        } else {
            List<String> frequencyResults = new ArrayList<>();
            frequencyResults.add(scanResult.BSSID);
            scanResults.append(channel, frequencyResults);
        }
    }

    private boolean isIn5Ghz(int channel) {
        return channel >= channel5GhzMin && channel <= channel5GhzMax;
    }

    private boolean isIn2Ghz(int channel) {
        return channel >= channel2GhzMin && channel <= channel2GhzMax;
    }

    /**
     * Returns the live map, so later scans and clears change what the caller holds.
     */
    public SparseArray<List<String>> getBssids5Ghz() {
        return bssids5Ghz;
    }

    /**
     * Empties the map but keeps the same instance, so references from the getter stay valid and
     * see it empty.
     */
    public void clear5Ghz() {
        if (bssids5Ghz != null) {
            bssids5Ghz.clear();
        }
    }

    public SparseArray<List<String>> getBssids2Ghz() {
        return bssids2Ghz;
    }

    public void clear2Ghz() {
        if (bssids2Ghz != null) {
            bssids2Ghz.clear();
        }
    }

    public void clearAll() {
        clear2Ghz();
        clear5Ghz();
    }

    /**
     * The current connection's BSSID is fetched anew for every scan result, and connectedBssid is
     * overwritten each time even without a match; frequency and channel change only on a match and
     * otherwise keep the last matched values.
     */
    private void updateConnected(ScanResult scanResult, int channel) {
        this.connectedBssid = getConnectedBssid();
        if (this.connectedBssid != null && this.connectedBssid.equals(scanResult.BSSID)) {
            this.connectedBssid = scanResult.BSSID;
            this.connectedFrequency = scanResult.frequency;
            this.connectedChannel = channel;
        }
    }

    private String getConnectedBssid() {
        String ret = "";
        WifiManager wifiManager = ConnectivityServices.getWifiManager();
        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                // getBSSID may return null when there is no connection, which the null check in
                // updateConnected handles.
                ret = connectionInfo.getBSSID();
            }
        }
        return ret;
    }

    public int getConnectedChannel() {
        return connectedChannel;
    }
}
