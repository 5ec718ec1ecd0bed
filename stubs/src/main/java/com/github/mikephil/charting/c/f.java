/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.utils.ViewPortHandler;

/** ValueFormatter: text drawn for a value. */
public interface f {
    String a(float value, com.github.mikephil.charting.b.n entry, int dataSetIndex,
             ViewPortHandler viewPortHandler);
}
