/*
 * Y-axis renderer that paints a filled rectangle behind each axis label, then lets the base
 * renderer draw the label text on top.
 */
package com.evnedex.libs.gui.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BackgroundLabelRenderer extends YAxisRenderer {

  private Paint paint = new Paint();
  private Rect bounds = new Rect();
  private float padding = 0F;
  private int backgroundColor;

  public BackgroundLabelRenderer(ViewPortHandler viewPortHandler, YAxis axis,
                                 Transformer trans) {
    super(viewPortHandler, axis, trans);
  }

  @Override
  protected void drawYLabels(Canvas canvas, float fixedPosition,
                                     float[] positions, float offset) {

    if (mYAxis != null) {

      // The color is read on every draw, so setBackgroundColor takes effect at the next redraw;
      // the default 0 is fully transparent.
      paint.setColor(getBackgroundColor());
      paint.setStyle(Paint.Style.FILL);

      for (int i = 0; i < mYAxis.mEntryCount; i++) {

        String label = mYAxis.getFormattedLabel(i);

        // Skips the top entry when the axis hides it, so no rectangle is drawn without a label.
        if (!mYAxis.isDrawTopYLabelEntryEnabled()) {

          if (i >= mYAxis.mEntryCount - 1) {
            break;
          }
        }

        // positions holds x,y pairs, so the label's y value sits at index i*2+1.
        float yPos = positions[i * 2 + 1];

        mAxisLabelPaint.getTextBounds(label, 0, label.length(), bounds);

        // Text bounds are measured from the baseline, so this offset puts the box's right edge
        // near fixedPosition and places the box around text drawn at yPos.
        bounds.offset((int) (fixedPosition) - bounds.width(), (int) yPos);

        bounds.left -= (int)padding;
        // The cast applies before the division: a padding of 5.7 becomes 5, so left and right grow
        // by 5, top by 2 and bottom by 10.
        bounds.top -= (int)padding / 2;
        bounds.right += (int)padding;
        bounds.bottom += (int)padding * 2;
        canvas.drawRect(bounds, paint);
      }

    }

    // Called after the rectangles are drawn, so the text is painted over them.
    super.drawYLabels(canvas, fixedPosition, positions, offset);
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setRectanglePadding(float padding) {
    this.padding = padding;
  }
}
