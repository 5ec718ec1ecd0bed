/*
 * Label chart whose cl_view_x_label_chart layout supplies a BarChart under the id chart. Callers
 * hand data to that chart and place the x labels through the inherited setLabels.
 */
package com.evnedex.libs.gui.chart.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.evnedex.libs.gui.ResourceIds;

public class XLabelChartView extends AbstractLabelChartView {
  private BarChart chart;

  public XLabelChartView(Context context) {
    this(context, null);
  }

  public XLabelChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The chart is bound only here, so setData and getChart rely on inflation having finished.
    chart =
        (BarChart) findViewById(ResourceIds.ViewIds.chart);

    chart.invalidate();
  }

  @Override
  protected int getLayoutId() {
    return ResourceIds.LayoutIds.cl_view_x_label_chart;
  }

  public void setData(BarData dataset) {
    chart.setData(dataset);
    chart.invalidate();
  }

  public BarChart getChart() {
    return chart;
  }
}
