/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.c;

/** YAxisValueFormatter: text of a y axis label. */
public interface h {
    String a(float value, com.github.mikephil.charting.components.f axis);
}
