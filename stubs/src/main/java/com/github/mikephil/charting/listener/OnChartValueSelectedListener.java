/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    /** A value was tapped. */
    void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight);

    /** The selection was cleared. */
    void onNothingSelected();
}
