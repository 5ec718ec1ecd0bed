/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.e.a;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;

/** BarDataProvider: what a bar renderer asks its chart. */
public interface a_2 {
    /** Transformer of the axis. */
    Transformer a(YAxis.AxisDependency axis);

    /** Whether the axis runs top to bottom. */
    boolean c(YAxis.AxisDependency axis);

    /** Whether bar shadows are drawn. */
    boolean e();
}
