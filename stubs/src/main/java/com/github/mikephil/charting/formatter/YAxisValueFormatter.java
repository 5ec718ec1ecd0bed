/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/** Text of a y axis label. */
public interface YAxisValueFormatter {
    String getFormattedValue(float value, YAxis axis);
}
