/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;

/** What a bar renderer asks its chart. */
public interface BarDataProvider {
    /** Transformer of the axis. */
    Transformer getTransformer(YAxis.AxisDependency axis);

    /** Whether the axis runs top to bottom. */
    boolean isInverted(YAxis.AxisDependency axis);

    /** Whether bar shadows are drawn. */
    boolean isDrawBarShadowEnabled();
}
