/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.components;

/** One label per x index, every (skip + 1)th drawn. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping = false;
    private int labelsToSkip = -1;

    /** Keeps the first and the last label inside the chart. */
    public void setAvoidFirstLastClipping(boolean avoid) {
        avoidFirstLastClipping = avoid;
    }

    /** Number of labels left out between two drawn ones; below 0 it is worked out from the width. */
    public void setLabelsToSkip(int skip) {
        labelsToSkip = skip;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public boolean isAvoidFirstLastClipping() {
        return avoidFirstLastClipping;
    }

    public int getLabelsToSkip() {
        return labelsToSkip;
    }
}
