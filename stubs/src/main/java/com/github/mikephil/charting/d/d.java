/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.d;

/** Highlight: the bar at an x index in one data set. */
public class d {

    private final int xIndex;
    private final int dataSetIndex;

    public d(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    /** The x index. */
    public int a() {
        return xIndex;
    }

    /** The data set index. */
    public int d() {
        return dataSetIndex;
    }
}
