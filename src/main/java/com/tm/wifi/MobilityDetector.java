package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Estimates from two successive Wi-Fi scans how likely the device has moved: the more of the
 * networks seen in either scan that appeared, vanished or changed their level, the higher the
 * probability (0 to 100).
 */
public class MobilityDetector {

    /**
     * A level change of at least this many dB counts as a change of place.
     */
    private static final int LEVEL_STEP_DB = 10;

    private Map<String, Integer> levels;

    private long probability;

    private int networkCount;

    public MobilityDetector(List<ScanResult> scanResults) {
        levels = levelsOf(scanResults);
    }

    public void update(List<ScanResult> scanResults) {
        Map<String, Integer> current = levelsOf(scanResults);
        Map<String, Integer> all = new HashMap<>(levels);
        all.putAll(current);
        int changed = 0;
        for (String bssid : all.keySet()) {
            Integer before = levels.get(bssid);
            Integer now = current.get(bssid);
            if (before == null || now == null || Math.abs(before - now) >= LEVEL_STEP_DB) {
                changed++;
            }
        }
        networkCount = all.size();
        probability = networkCount > 0 ? (100L * changed) / networkCount : 0;
        levels = current;
    }

    public long getProbability() {
        return probability;
    }

    /**
     * The probability and the number of networks it was computed from, as |probability|count.
     */
    public String getReportEntry() {
        return "|" + probability + "|" + networkCount;
    }

    private static Map<String, Integer> levelsOf(List<ScanResult> scanResults) {
        Map<String, Integer> result = new HashMap<>();
        if (scanResults != null) {
            for (ScanResult scan : scanResults) {
                if (scan != null && scan.BSSID != null) {
                    result.put(scan.BSSID, scan.level);
                }
            }
        }
        return result;
    }
}
