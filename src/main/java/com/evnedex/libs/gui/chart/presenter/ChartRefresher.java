/*
 * Refresh contract that AbstractBarChartView gets from its subclasses through createPresenter.
 */
package com.evnedex.libs.gui.chart.presenter;

public interface ChartRefresher {
  void refresh();
}
