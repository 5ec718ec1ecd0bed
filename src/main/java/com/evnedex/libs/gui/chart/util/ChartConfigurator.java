package com.evnedex.libs.gui.chart.util;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.utils.Utils;
import com.evnedex.libs.gui.chart.style.ChartStyle;

/**
 * Set-up of the library's bar chart views, which show dates, days and the max and min values in
 * labels of their own beside the chart.
 */
public final class ChartConfigurator {

  private ChartConfigurator() {
  }

  /**
   * Common look, without legend, touch, x axis or y axis labels: the view's own labels take their
   * place. The left axis stays on for its grid lines and value range.
   */
  public static void setupChart(BarChart chart) {
    ChartStyle.applyDefaultStyle(chart);
    chart.getLegend().setEnabled(false);
    chart.setTouchEnabled(false);
    chart.getXAxis().setEnabled(false);
    chart.getAxisLeft().setDrawLabels(false);
    chart.getAxisRight().setEnabled(false);
  }

  /**
   * Room above the highest bar, in percent of the value range.
   */
  public static void setupChartSpacing(BarChart chart, float spacing) {
    ChartStyle.applyOffset(chart, spacing);
  }

  /**
   * The bars end 31 dp before the right edge, where the day row below them ends, and leave that
   * room to the max and min labels.
   */
  public static void setupWeekChart(BarChart chart) {
    chart.setExtraOffsets(0f, 0f, Utils.convertDpToPixel(31f), 0f);
  }
}
