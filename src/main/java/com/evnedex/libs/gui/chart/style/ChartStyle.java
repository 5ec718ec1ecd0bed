package com.evnedex.libs.gui.chart.style;

import com.github.mikephil.charting.charts.BarChart;

/**
 * Common look of the library's bar charts.
 */
public final class ChartStyle {

  private ChartStyle() {
  }

  /**
   * No description, grid background or borders; values above the bars.
   */
  public static void applyDefaultStyle(BarChart chart) {
    chart.setDescription("");
    chart.setDrawGridBackground(false);
    chart.setDrawBorders(false);
    chart.setDrawValueAboveBar(true);
  }

  /**
   * Room above the highest bar, in percent of the value range, on both y axes.
   */
  public static void applyOffset(BarChart chart, float offset) {
    chart.getAxisLeft().setSpaceTop(offset);
    chart.getAxisRight().setSpaceTop(offset);
  }

  /**
   * X axis at the bottom, labels kept inside the chart, no vertical grid lines.
   */
  public static void applyXAxisStyle(BarChart chart) {
    chart.getXAxis().setPosition(
        com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
    chart.getXAxis().setAvoidFirstLastClipping(true);
    chart.getXAxis().setDrawGridLines(false);
  }
}
