/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Labels, grid lines and line of one y axis. */
public class YAxisRenderer {

    /** The axis. */
    protected YAxis mYAxis;
    /** Label paint. */
    protected Paint mAxisLabelPaint;
    private final ViewPortHandler viewPort;
    private final Transformer transformer;
    private final Paint gridPaint;
    private final Paint linePaint;

    public YAxisRenderer(ViewPortHandler viewPort, YAxis axis,
                         Transformer transformer) {
        this.viewPort = viewPort;
        this.mYAxis = axis;
        this.transformer = transformer;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1f);
    }

    /** x, y pixel pairs of the label values. */
    private float[] positions() {
        float[] positions = new float[mYAxis.mEntryCount * 2];
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            positions[i * 2] = 0f;
            positions[i * 2 + 1] = mYAxis.getEntry(i);
        }
        transformer.pointValuesToPixel(positions);
        return positions;
    }

    public void renderAxisLabels(Canvas canvas) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabels() || mYAxis.mEntryCount == 0) {
            return;
        }
        mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
        mAxisLabelPaint.setColor(mYAxis.getTextColor());
        RectF content = viewPort.getContentRect();
        float xOffset = Utils.convertDpToPixel(5f);
        boolean left = mYAxis.getSide() == YAxis.AxisDependency.LEFT;
        boolean outside = mYAxis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float fixedPosition;
        if (left) {
            mAxisLabelPaint.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            fixedPosition = outside ? content.left - xOffset : content.left + xOffset;
        } else {
            mAxisLabelPaint.setTextAlign(outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            fixedPosition = outside ? content.right + xOffset : content.right - xOffset;
        }
        // Baseline a little below the value, so the text sits centred on its grid line.
        float offset = Utils.textHeight(mAxisLabelPaint, "A") / 2.5f;
        drawYLabels(canvas, fixedPosition, positions(), offset);
    }

    /** Draws label i at (fixedPosition, its y + offset). */
    protected void drawYLabels(Canvas canvas, float fixedPosition, float[] positions, float offset) {
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            String label = mYAxis.getFormattedLabel(i);
            if (!mYAxis.isDrawTopYLabelEntryEnabled() && i >= mYAxis.mEntryCount - 1) {
                return;
            }
            canvas.drawText(label, fixedPosition, positions[i * 2 + 1] + offset, mAxisLabelPaint);
        }
    }

    public void renderGridLines(Canvas canvas) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawGridLines()) {
            return;
        }
        gridPaint.setColor(mYAxis.getGridColor());
        RectF content = viewPort.getContentRect();
        float[] positions = positions();
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            float y = positions[i * 2 + 1];
            canvas.drawLine(content.left, y, content.right, y, gridPaint);
        }
    }

    public void renderAxisLine(Canvas canvas) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLine()) {
            return;
        }
        linePaint.setColor(mYAxis.getGridColor());
        RectF content = viewPort.getContentRect();
        float x = mYAxis.getSide() == YAxis.AxisDependency.LEFT ? content.left : content.right;
        canvas.drawLine(x, content.top, x, content.bottom, linePaint);
    }

    /** Widest label, for the space an outside axis needs. */
    public float maxLabelWidth() {
        mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
        float max = 0f;
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            max = Math.max(max, Utils.textWidth(mAxisLabelPaint, mYAxis.getFormattedLabel(i)));
        }
        return max;
    }
}
