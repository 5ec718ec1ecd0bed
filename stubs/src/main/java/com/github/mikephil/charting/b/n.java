/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.b;

/** Entry: one value at an x index. */
public class n {

    private final float val;
    private final int xIndex;

    public n(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    /** The x index. */
    public int f() {
        return xIndex;
    }

    public float getVal() {
        return val;
    }
}
