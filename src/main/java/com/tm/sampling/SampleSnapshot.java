/*
 * Mutable record of one sample: timestamp, device rx and tx byte counters, per-uid counters keyed
 * by uid, and the fields BackgroundSampler writes into nwi entries.
 */
package com.tm.sampling;

import android.annotation.SuppressLint;

import com.tm.cell.CellData;

import java.util.HashMap;

class SampleSnapshot
{
    long timestamp;
    long rxBytes;
    long txBytes;
    CellData stats = new CellData();
    boolean active = false;
    int sampleCount = 0;
    String detail = "";
    boolean flag;
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, UidSample> appSamples = new HashMap<Integer, UidSample>();
    CharSequence label;
    int index = -2;
    long timeOffset;
    Boolean cached;
}
