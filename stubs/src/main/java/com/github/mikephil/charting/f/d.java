/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.f;

/** OnChartValueSelectedListener. */
public interface d {
    /** A value was tapped. */
    void a(com.github.mikephil.charting.b.n entry, int dataSetIndex, com.github.mikephil.charting.d.d highlight);

    /** The selection was cleared. */
    void a_();
}
