/*
 * Line-chart counterpart of XLabelChartView: it inflates cl_view_x_label_linechart, binds its
 * LineChart under the id chart, and forwards data to it.
 */
package com.evnedex.libs.gui.chart.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.utils.Utils;
import com.evnedex.libs.gui.ResourceIds;

public class XLabelLineChartView extends AbstractLabelChartView {
  /**
   * One dp converted to pixels, computed once when the class is loaded.
   */
  public static final float STROKE_WIDTH = Utils.convertDpToPixel(1.0f);
  private LineChart lineChart;

  public XLabelLineChartView(Context context) {
    this(context, null);
  }

  public XLabelLineChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // Bound only here; setData and getChart need this to have run, or lineChart is still null.
    lineChart =
        (LineChart) findViewById(ResourceIds.ViewIds.chart);

    lineChart.invalidate();
  }

  @Override
  protected int getLayoutId() {
    return ResourceIds.LayoutIds.cl_view_x_label_linechart;
  }

  public void setData(LineData dataset) {
    lineChart.setData(dataset);
    lineChart.invalidate();
  }

  public LineChart getChart() {
    return lineChart;
  }
}
