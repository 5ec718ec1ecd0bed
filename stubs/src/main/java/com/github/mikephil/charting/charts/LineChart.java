/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** Line chart; the point of x index i lies on x value i. */
public class LineChart extends Chart {

    private LineData mData;
    private Paint mLinePaint;
    private Paint mCirclePaint;
    private Paint mValuePaint;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(Utils.convertDpToPixel(9f));
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    @Override
    protected boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    @Override
    protected List<String> xLabels() {
        return mData.getXVals();
    }

    @Override
    protected float xMin() {
        return 0f;
    }

    @Override
    protected float xMax() {
        return Math.max(1, mData.getXVals().size() - 1);
    }

    @Override
    protected float xPositionOf(int index) {
        return index;
    }

    @Override
    protected float yMin() {
        float min = Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                min = Math.min(min, entry.getVal());
            }
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    @Override
    protected float yMax() {
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                max = Math.max(max, entry.getVal());
            }
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    private float[] points(LineDataSet set) {
        List<Entry> entries = set.getEntries();
        int count = (int) Math.ceil(entries.size() * getAnimator().getPhaseX());
        float[] points = new float[Math.min(count, entries.size()) * 2];
        for (int i = 0; i < points.length / 2; i++) {
            points[i * 2] = entries.get(i).getXIndex();
            points[i * 2 + 1] = entries.get(i).getVal() * getAnimator().getPhaseY();
        }
        leftTransformer().pointValuesToPixel(points);
        return points;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : mData.getDataSets()) {
            float[] points = points(set);
            if (points.length < 2) {
                continue;
            }
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i + 1 < points.length; i += 2) {
                if (set.isDrawCubic()) {
                    float midX = (points[i - 2] + points[i]) / 2f;
                    path.cubicTo(midX, points[i - 1], midX, points[i + 1], points[i], points[i + 1]);
                } else {
                    path.lineTo(points[i], points[i + 1]);
                }
            }
            mLinePaint.setColor(set.getColor());
            canvas.drawPath(path, mLinePaint);
            if (set.isDrawCircles()) {
                mCirclePaint.setColor(set.getColor());
                float radius = Utils.convertDpToPixel(3f);
                for (int i = 0; i + 1 < points.length; i += 2) {
                    canvas.drawCircle(points[i], points[i + 1], radius, mCirclePaint);
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        DecimalFormat format = new DecimalFormat("0.#");
        float space = Utils.convertDpToPixel(5f);
        for (LineDataSet set : mData.getDataSets()) {
            if (!set.isDrawValues()) {
                continue;
            }
            float[] points = points(set);
            mValuePaint.setColor(set.getColor());
            List<Entry> entries = new ArrayList<>(set.getEntries());
            for (int i = 0; i + 1 < points.length; i += 2) {
                canvas.drawText(format.format(entries.get(i / 2).getVal()), points[i], points[i + 1] - space, mValuePaint);
            }
        }
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                labels.add(set.getLabel());
                colors.add(set.getColor());
            }
        }
    }
}
