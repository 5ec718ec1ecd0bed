/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.data;

/** One value at an x index. */
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    /** The x index. */
    public int getXIndex() {
        return xIndex;
    }

    public float getVal() {
        return val;
    }
}
