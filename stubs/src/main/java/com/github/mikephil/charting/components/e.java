/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.components;

/** XAxis: one label per x index, every (skip + 1)th drawn. */
public class e extends AxisBase {

    public enum a_2 {
        TOP, BOTTOM
    }

    private a_2 position = a_2.TOP;
    private boolean avoidFirstLastClipping = false;
    private int labelsToSkip = -1;

    /** Keeps the first and the last label inside the chart. */
    public void e(boolean avoid) {
        avoidFirstLastClipping = avoid;
    }

    /** Number of labels left out between two drawn ones; below 0 it is worked out from the width. */
    public void d(int skip) {
        labelsToSkip = skip;
    }

    public void a(a_2 position) {
        this.position = position;
    }

    public a_2 getPosition() {
        return position;
    }

    public boolean isAvoidFirstLastClipping() {
        return avoidFirstLastClipping;
    }

    public int getLabelsToSkip() {
        return labelsToSkip;
    }
}
