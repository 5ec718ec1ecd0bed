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
    chart.getLegend().setEnabled(false);
    chart.setDescription("");
    chart.setDrawGridBackground(false);
    chart.setTouchEnabled(false);
    chart.getAxisRight().setEnabled(false);
    chart.getXAxis().setDrawGridLines(false);
    chart.getXAxis().setAvoidFirstLastClipping(true);
  }

  /**
   * Text size in sp of both axes' labels.
   */
  public static void applyTextSize(LineChart chart, float textSize) {
    chart.getXAxis().setTextSize(textSize);
    chart.getAxisLeft().setTextSize(textSize);
    chart.getAxisRight().setTextSize(textSize);
  }
}
