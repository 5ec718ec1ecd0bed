/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.g;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** YAxisRenderer: labels, grid lines and line of one y axis. */
public class t {

    /** The axis. */
    protected YAxis f_3;
    /** Label paint. */
    protected Paint c;
    private final ViewPortHandler viewPort;
    private final Transformer transformer;
    private final Paint gridPaint;
    private final Paint linePaint;

    public t(ViewPortHandler viewPort, YAxis axis,
             Transformer transformer) {
        this.viewPort = viewPort;
        this.f_3 = axis;
        this.transformer = transformer;
        c = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1f);
    }

    /** x, y pixel pairs of the label values. */
    private float[] positions() {
        float[] positions = new float[f_3.mEntryCount * 2];
        for (int i = 0; i < f_3.mEntryCount; i++) {
            positions[i * 2] = 0f;
            positions[i * 2 + 1] = f_3.getEntry(i);
        }
        transformer.pointValuesToPixel(positions);
        return positions;
    }

    public void renderAxisLabels(Canvas canvas) {
        if (!f_3.isEnabled() || !f_3.isDrawLabels() || f_3.mEntryCount == 0) {
            return;
        }
        c.setTextSize(f_3.getTextSize());
        c.setColor(f_3.getTextColor());
        RectF content = viewPort.getContentRect();
        float xOffset = Utils.convertDpToPixel(5f);
        boolean left = f_3.getSide() == YAxis.AxisDependency.LEFT;
        boolean outside = f_3.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float fixedPosition;
        if (left) {
            c.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            fixedPosition = outside ? content.left - xOffset : content.left + xOffset;
        } else {
            c.setTextAlign(outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            fixedPosition = outside ? content.right + xOffset : content.right - xOffset;
        }
        // Baseline a little below the value, so the text sits centred on its grid line.
        float offset = Utils.textHeight(c, "A") / 2.5f;
        a(canvas, fixedPosition, positions(), offset);
    }

    /** Draws label i at (fixedPosition, its y + offset). */
    protected void a(Canvas canvas, float fixedPosition, float[] positions, float offset) {
        for (int i = 0; i < f_3.mEntryCount; i++) {
            String label = f_3.getFormattedLabel(i);
            if (!f_3.isDrawTopYLabelEntryEnabled() && i >= f_3.mEntryCount - 1) {
                return;
            }
            canvas.drawText(label, fixedPosition, positions[i * 2 + 1] + offset, c);
        }
    }

    public void renderGridLines(Canvas canvas) {
        if (!f_3.isEnabled() || !f_3.isDrawGridLines()) {
            return;
        }
        gridPaint.setColor(f_3.getGridColor());
        RectF content = viewPort.getContentRect();
        float[] positions = positions();
        for (int i = 0; i < f_3.mEntryCount; i++) {
            float y = positions[i * 2 + 1];
            canvas.drawLine(content.left, y, content.right, y, gridPaint);
        }
    }

    public void renderAxisLine(Canvas canvas) {
        if (!f_3.isEnabled() || !f_3.isDrawAxisLine()) {
            return;
        }
        linePaint.setColor(f_3.getGridColor());
        RectF content = viewPort.getContentRect();
        float x = f_3.getSide() == YAxis.AxisDependency.LEFT ? content.left : content.right;
        canvas.drawLine(x, content.top, x, content.bottom, linePaint);
    }

    /** Widest label, for the space an outside axis needs. */
    public float maxLabelWidth() {
        c.setTextSize(f_3.getTextSize());
        float max = 0f;
        for (int i = 0; i < f_3.mEntryCount; i++) {
            max = Math.max(max, Utils.textWidth(c, f_3.getFormattedLabel(i)));
        }
        return max;
    }
}
