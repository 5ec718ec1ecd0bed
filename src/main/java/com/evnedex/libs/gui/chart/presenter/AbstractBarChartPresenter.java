/*
 * Base ChartRefresher that keeps the BarChart it works on in a protected field.
 */
package com.evnedex.libs.gui.chart.presenter;

import com.github.mikephil.charting.charts.BarChart;

public abstract class AbstractBarChartPresenter implements ChartRefresher {
  protected BarChart chart;

  public AbstractBarChartPresenter(BarChart chart) {
    this.chart = chart;
  }
}
