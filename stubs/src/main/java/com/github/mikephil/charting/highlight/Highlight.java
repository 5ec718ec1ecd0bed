/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.highlight;

/** The bar at an x index in one data set. */
public class Highlight {

    private final int xIndex;
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    /** The x index. */
    public int getXIndex() {
        return xIndex;
    }

    /** The data set index. */
    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
