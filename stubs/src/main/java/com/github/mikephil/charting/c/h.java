/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.c;

import com.github.mikephil.charting.components.YAxis;

/** YAxisValueFormatter: text of a y axis label. */
public interface h {
    String a(float value, YAxis axis);
}
