/*
 * BarChart whose right-axis renderer is a BackgroundLabelRenderer, so right-axis labels are drawn
 * over filled rectangles. The color and padding setters forward their values to that renderer.
 */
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
  protected void init() {
    super.init();

    // Runs after super.init() so this renderer replaces whatever mAxisRendererRight held before.
    mAxisRendererRight = new BackgroundLabelRenderer(mViewPortHandler,
      mAxisRight, mRightAxisTransformer);
  }

  /**
   * Returns 0 when mAxisRendererRight holds another renderer; the setters below then do nothing.
   */
  public int getBackgroundColor() {
    if (mAxisRendererRight instanceof BackgroundLabelRenderer) {
      return ((BackgroundLabelRenderer) mAxisRendererRight).getBackgroundColor();
    }
    return 0;
  }

  /**
   * Does not call super, so this method never changes the View's own background; the color goes to
   * the label rectangles instead.
   */
  @Override
  public void setBackgroundColor(int backgroundColor) {

    if (mAxisRendererRight instanceof BackgroundLabelRenderer) {
      ((BackgroundLabelRenderer) mAxisRendererRight).setBackgroundColor(backgroundColor);
    }
  }

  /**
   * Padding in pixels around each label rectangle; BackgroundLabelRenderer splits it unevenly
   * between the sides.
   */
  public void setBackgroundRectanglePadding(float padding) {
    if (mAxisRendererRight instanceof BackgroundLabelRenderer) {
      ((BackgroundLabelRenderer) mAxisRendererRight).setRectanglePadding(padding);
    }
  }
}
