/*
 * Connects BatteryRundownChartView's three annotated fields to the views with matching ids under
 * source, and sets them back to null on unbind.
 */
package com.tm.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.LineChart;
import com.evnedex.tmplus.R;

public class BatteryRundownChartView_ViewBinding implements Unbinder {
    private BatteryRundownChartView target;

    @UiThread
    public BatteryRundownChartView_ViewBinding(BatteryRundownChartView target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when the id is missing or the view has another type; the
        // quoted field name appears in that error.
        target.chart = Utils.findRequiredViewAsType(source, R.id.chart, "field 'chart'", LineChart.class);
        target.left = Utils.findRequiredViewAsType(source, R.id.batteryRundownLabelLeft, "field 'left'", TextView.class);
        target.right = Utils.findRequiredViewAsType(source, R.id.batteryRundownLabelRight, "field 'right'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BatteryRundownChartView target = this.target;
        // target is cleared on the first unbind, so a second call throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.chart = null;
        target.left = null;
        target.right = null;
    }
}
