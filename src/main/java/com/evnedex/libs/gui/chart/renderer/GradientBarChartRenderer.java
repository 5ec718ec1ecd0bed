/*
 * Bar renderer that fills every bar of a data set with one vertical three-color LinearGradient
 * instead of a flat color. drawDataSet routes each set to drawGradientBars, which positions the
 * bars through the set's BarBuffer and transformer, optionally draws full-height shadows, and then
 * draws the bars. updateGradientPositions moves the middle color stop; because a new gradient is
 * built on every draw, the change shows at the next redraw.
 */
package com.evnedex.libs.gui.chart.renderer;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class GradientBarChartRenderer extends BarChartRenderer {

  private static final int[] GRADIENT_COLORS =
      new int[] { 0xFF8BC34A, 0xFFFDD835, 0xFFFF5722 };
  private static final float[] GRADIENT_POSITIONS = new float[] { 0.0F, 0.5F, 1.0F };
  /**
   * Starts as the shared default stops; updateGradientPositions swaps in a new array instead of
   * editing this one.
   */
  private float[] gradientPositions = GRADIENT_POSITIONS;

  public GradientBarChartRenderer(BarDataProvider chart, ChartAnimator animator,
                                  ViewPortHandler viewPortHandler) {
    super(chart, animator, viewPortHandler);
  }

  @Override
  protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
    // The cast requires every data set to be a BarDataSet; any other IBarDataSet throws
    // ClassCastException.
    drawGradientBars(c, (BarDataSet) dataSet, index);
  }

  /**
   * Draws the bars using a vertical Gradient
   *
   * @param canvas Canvas
   */
  private void drawGradientBars(final Canvas canvas, final BarDataSet barData,
                                int dataSetIndex) {
    // Prepare the bar chart view transformer
    Transformer trans = mChart.getTransformer(barData.getAxisDependency());

    // Paint for the bar backgrounds
    mShadowPaint.setColor(barData.getBarShadowColor());

    float phaseX = mAnimator.getPhaseX();
    float phaseY = mAnimator.getPhaseY();

    // Get bar buffer
    BarBuffer buffer = mBarBuffers[dataSetIndex];

    // Fill the buffer with the bar positions
    buffer.setPhases(phaseX, phaseY);
    buffer.setBarSpace(barData.getBarSpace());
    buffer.setDataSet(dataSetIndex);
    buffer.setInverted(mChart.isInverted(barData.getAxisDependency()));
    buffer.feed(barData);
    trans.pointValuesToPixel(buffer.buffer);

    final int height = canvas.getHeight();

    // The gradient spans the whole canvas height rather than each bar, so a bar's colors depend on
    // where it sits vertically.
    LinearGradient gradient =
        new LinearGradient(0,
          0,
          0,
          height,
          GRADIENT_COLORS,
          gradientPositions,
          Shader.TileMode.CLAMP);
    mRenderPaint.setShader(gradient);

    // Each bar takes four floats: left, top, right and bottom. Bars lying wholly left of the
    // content are skipped, and the loop stops at the first bar that starts past the right edge.
    for (int j = 0; j < buffer.size(); j += 4) {
      if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
        continue;
      }

      if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
        break;
      }
      // drawing the bars background
      if (mChart.isDrawBarShadowEnabled()) {
        canvas.drawRect(buffer.buffer[j], mViewPortHandler.contentTop(), buffer.buffer[j + 2], mViewPortHandler.contentBottom(), mShadowPaint);
      }
      // drawing the colored bars
      canvas.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer
          .buffer[j + 3], mRenderPaint);
    }
  }

  public void updateGradientPositions(int max, int criticalMin, int min) {
    // Only a negative criticalMin moves the stop; zero or a positive value keeps the current
    // positions.
    if (criticalMin >= 0) {
      return;
    }

    // Whole value range of the chart
    float maxMinusMin = max - min;

    // Consider the gradient will be in 3 colors, compute the positions
    // of the others colors
    float[] gradientTagPositions = new float[3];
    gradientTagPositions[0] = 0.0F;
    // The middle stop is the distance from max down to criticalMin divided by the full range,
    // using float division. For max 0, criticalMin -80 and min -120, that is 80 / 120 = 0.667, so
    // the middle color sits two thirds of the way down. An empty range falls back to 0.5.
    gradientTagPositions[1] = maxMinusMin == 0 ? 0.5F : (max - criticalMin) / maxMinusMin;
    gradientTagPositions[2] = 1.0F;

    // update the variable
    gradientPositions = gradientTagPositions;
  }
}
