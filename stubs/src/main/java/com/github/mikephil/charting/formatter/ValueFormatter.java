/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Text drawn for a value. */
public interface ValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex,
             ViewPortHandler viewPortHandler);
}
