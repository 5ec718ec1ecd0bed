/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.components;

public class YAxis extends f {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    public YAxis(a side) {
        super(side);
    }

    public void setPosition(YAxisLabelPosition position) {
        a(position == YAxisLabelPosition.INSIDE_CHART ? b.INSIDE_CHART : b.OUTSIDE_CHART);
    }
}
