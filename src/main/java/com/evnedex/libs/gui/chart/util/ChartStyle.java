package com.evnedex.libs.gui.chart.util;

import com.github.mikephil.charting.charts.LineChart;

/**
 * Common look of the library's line charts.
 */
public final class ChartStyle {

  private ChartStyle() {
  }

  /**
   * No legend, description or grid background, no touch, no right axis and no vertical grid
   * lines.
   */
  public static void applyDefaults(LineChart chart) {
    chart.getLegend().d(false);
    chart.setDescription("");
    chart.setDrawGridBackground(false);
    chart.setTouchEnabled(false);
    chart.getAxisRight().d(false);
    chart.getXAxis().a(false);
    chart.getXAxis().e(true);
  }

  /**
   * Text size in sp of both axes' labels.
   */
  public static void applyTextSize(LineChart chart, float textSize) {
    chart.getXAxis().c(textSize);
    chart.getAxisLeft().c(textSize);
    chart.getAxisRight().c(textSize);
  }
}
