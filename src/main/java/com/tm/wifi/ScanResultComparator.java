package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Orders scan results strongest first.
 */
public class ScanResultComparator implements Comparator<ScanResult> {

    @Override
    public int compare(ScanResult a, ScanResult b) {
        return b.level - a.level;
    }
}
