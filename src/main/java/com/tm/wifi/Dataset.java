package com.tm.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.SparseIntArray;

import com.tm.platform.ServiceLocator;
import com.tm.platform.api.TelephonyManagerAccess;
import com.tm.system.SystemInfo;
import com.tm.traffic2.TrafficTotals;
import com.tm.util.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wi-Fi state of the device: the connected network and the networks of the latest scan, packed
 * into the "wi{v{3}...}" report. SSIDs pass WifiUtils.resolveSsid before they are written.
 */
public class Dataset {

    private static Dataset instance = null;

    /**
     * Scan results older than this are left out of the report.
     */
    private static final long SCAN_MAX_AGE_MS = 5 * 60 * 1000;

    private TrafficTotals trafficSource;

    private Dataset() {
    }

    public static synchronized Dataset getInstance() {
        if (instance == null) {
            instance = new Dataset();
        }

        return instance;
    }

    /**
     * A null source keeps any traffic source set earlier. A non-null one replaces it.
     */
    public static Dataset of(TrafficTotals source) {
        Dataset dataset = getInstance();

        if (source != null) {
            dataset.trafficSource = source;
        }

        return dataset;
    }

    public TrafficTotals getTrafficSource() {
        return trafficSource;
    }

    /**
     * Drops the shared instance; the next getInstance starts a new one without traffic source.
     */
    public void release() {
        synchronized (Dataset.class) {
            if (instance == this) {
                instance = null;
            }
        }
        trafficSource = null;
    }

    public int getWifiState() {
        TelephonyManagerAccess wifi = wifiAccess();
        return wifi != null ? wifi.getWifiState() : WifiManager.WIFI_STATE_UNKNOWN;
    }

    public StringBuilder getSummary() {
        return buildScanReport();
    }

    public StringBuilder getExtras() {
        return buildScanReport();
    }

    public StringBuilder getCellInfo() {
        return buildScanReport();
    }

    /**
     * Number of networks in the latest scan, 0 when that scan is older than five minutes.
     */
    public int getCellInfoCount() {
        return recentScanResults().size();
    }

    private static TelephonyManagerAccess wifiAccess() {
        try {
            return ServiceLocator.getTelephonyManager();
        } catch (Exception e) {
            return null;
        }
    }

    private List<ScanResult> recentScanResults() {
        List<ScanResult> recent = new ArrayList<>();
        TelephonyManagerAccess wifi = wifiAccess();
        List<ScanResult> results = wifi != null ? wifi.getScanResults() : null;

        if (results != null) {
            // ScanResult.timestamp counts microseconds since boot.
            long nowUs = SystemInfo.getElapsedRealtime() * 1000;
            for (ScanResult result : results) {
                if (result != null && nowUs - result.timestamp < SCAN_MAX_AGE_MS * 1000) {
                    recent.add(result);
                }
            }
        }

        return recent;
    }

    /**
     * Packs the connected network and the five strongest networks of the latest scan, written as
     * s{bssid|ssid|frequency|level} for the connected and w{...} for the others, plus the count of
     * networks per frequency in f{e{frequency|count}...}. Empty when neither a connection nor a
     * recent scan exists.
     */
    private StringBuilder buildScanReport() {
        StringBuilder buffer = new StringBuilder();

        TelephonyManagerAccess wifi = wifiAccess();
        WifiInfo connection = wifi != null ? wifi.getConnectionInfo() : null;
        boolean isConnected = (connection != null)
                && (connection.getBSSID() != null)
                && (connection.getBSSID().length() > 0);
        List<ScanResult> scanResults = recentScanResults();
        boolean hasRecentScanResults = !scanResults.isEmpty();

        if (!isConnected && !hasRecentScanResults) {
            return buffer;
        }

        buffer.append("wi{v{3}");

        String connectedBssid = isConnected ? connection.getBSSID() : "";

        if (hasRecentScanResults) {
            long newest = 0;
            SparseIntArray channels = new SparseIntArray();
            for (ScanResult result : scanResults) {
                newest = Math.max(newest, result.timestamp);
                channels.put(result.frequency, channels.get(result.frequency, 0) + 1);
            }
            // scan time as wall-clock time
            long scanTime = SystemInfo.getCurrentTimestamp()
                    - (SystemInfo.getElapsedRealtime() - newest / 1000);
            buffer.append("t{").append(DateHelper.formatHexTime(scanTime)).append("}");

            // strongest first
            List<ScanResult> sorted = new ArrayList<>(scanResults);
            Collections.sort(sorted, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult a, ScanResult b) {
                    return b.level - a.level;
                }
            });

            boolean isBssidInTopFive = false;
            for (int i = 0; i < sorted.size(); i++) {
                ScanResult result = sorted.get(i);
                boolean connected = result.BSSID != null && result.BSSID.equals(connectedBssid);
                // the top five, and the connected network wherever it is placed
                if (i < 5 || (connected && !isBssidInTopFive)) {
                    if (connected) {
                        isBssidInTopFive = true;
                    }
                    buffer.append(connected ? "s{" : "w{");
                    appendNetwork(buffer, result.BSSID, result.SSID, result.frequency, result.level);
                    buffer.append("}");
                }
            }

            if (channels.size() > 0) {
                buffer.append("f{");
                for (int j = 0; j < channels.size(); j++) {
                    buffer.append("e{").append(channels.keyAt(j)).append("|")
                            .append(channels.valueAt(j)).append("}");
                }
                buffer.append("}");
            }
        } else {
            // No recent scan: at least the connected network is known.
            buffer.append("t{").append(DateHelper.formatHexTime(SystemInfo.getCurrentTimestamp())).append("}");
            buffer.append("s{");
            appendNetwork(buffer, connection.getBSSID(), connection.getSSID(), -1, connection.getRssi());
            buffer.append("}");
        }

        buffer.append("}");
        return buffer;
    }

    /**
     * The BSSID is written without colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
     */
    private static void appendNetwork(StringBuilder out, String bssid, String ssid, int frequency, int level) {
        if (bssid != null) {
            out.append(bssid.replace(":", ""));
        }
        out.append("|").append(WifiUtils.resolveSsid(ssid));
        out.append("|").append(frequency);
        out.append("|").append(level);
    }
}
