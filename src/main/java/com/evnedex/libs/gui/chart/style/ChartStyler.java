package com.evnedex.libs.gui.chart.style;

import com.github.mikephil.charting.charts.BarChart;

/**
 * Look of the signal history bar charts.
 */
public final class ChartStyler {

  private ChartStyler() {
  }

  /**
   * Y labels of both axes: 12 sp, inside the chart, without an axis line.
   */
  public static void styleLabel(BarChart chart) {
    chart.getAxisRight().setTextSize(12f);
    chart.getAxisRight().setDrawAxisLine(false);
    chart.getAxisLeft().setTextSize(12f);
    chart.getAxisLeft().setDrawAxisLine(false);
  }

  /**
   * Grid lines in the divider colour; no x axis, legend, description, grid background or touch.
   */
  public static void styleChart(BarChart chart, int dividerColor) {
    chart.getLegend().setEnabled(false);
    chart.setDescription("");
    chart.setDrawGridBackground(false);
    chart.setDrawBorders(false);
    chart.setTouchEnabled(false);
    chart.getXAxis().setEnabled(false);
    chart.getAxisLeft().setGridColor(dividerColor);
    chart.getAxisRight().setGridColor(dividerColor);
  }
}
