package com.evnedex.libs.gui.chart.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.evnedex.libs.gui.chart.renderer.BackgroundLabelRenderer;

public class BarChartBackgroundLabel extends BarChart {

  public BarChartBackgroundLabel(Context context) {
    super(context);
  }

  public BarChartBackgroundLabel(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BarChartBackgroundLabel(Context context, AttributeSet attrs, int
    defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void a() {
    super.a();

    // Runs after super.a() so this renderer replaces whatever p held before.
    p = new BackgroundLabelRenderer(I,
      n, r);
  }

  /**
   * Returns 0 when p holds another renderer; the setters below then do nothing.
   */
  public int getBackgroundColor() {
    if (p instanceof BackgroundLabelRenderer) {
      return ((BackgroundLabelRenderer) p).getBackgroundColor();
    }
    return 0;
  }

  /**
   * Does not call super, so the color goes only to the label rectangles and not to the view
   * background.
   */
  @Override
  public void setBackgroundColor(int backgroundColor) {

    if (p instanceof BackgroundLabelRenderer) {
      ((BackgroundLabelRenderer) p).setBackgroundColor(backgroundColor);
    }
  }

  public void setBackgroundRectanglePadding(float padding) {
    if (p instanceof BackgroundLabelRenderer) {
      ((BackgroundLabelRenderer) p).setRectanglePadding(padding);
    }
  }
}
