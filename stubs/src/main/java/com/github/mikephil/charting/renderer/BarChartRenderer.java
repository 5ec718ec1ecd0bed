/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/** Draws the bars, their values and highlights. */
public class BarChartRenderer {

    /** The chart. */
    protected BarDataProvider mChart;
    /** One buffer per data set. */
    protected BarBuffer[] mBarBuffers = new BarBuffer[0];
    /** Shadow paint. */
    protected Paint mShadowPaint;
    protected ChartAnimator mAnimator;
    /** Bar paint. */
    protected Paint mRenderPaint;
    protected ViewPortHandler mViewPortHandler;
    private final Paint valuePaint;
    private final Paint highlightPaint;

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator,
                            ViewPortHandler viewPort) {
        this.mChart = chart;
        this.mAnimator = animator;
        this.mViewPortHandler = viewPort;
        mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRenderPaint.setStyle(Paint.Style.FILL);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.BLACK);
        highlightPaint.setAlpha(120);
    }

    public void initBuffers(BarData data) {
        List<BarDataSet> sets = data.getDataSets();
        mBarBuffers = new BarBuffer[sets.size()];
        for (int i = 0; i < sets.size(); i++) {
            mBarBuffers[i] = new BarBuffer(BarBuffer.sizeFor(sets.get(i)), sets.size());
        }
    }

    public void drawData(Canvas canvas, BarData data) {
        List<BarDataSet> sets = data.getDataSets();
        if (mBarBuffers.length != sets.size()) {
            initBuffers(data);
        }
        for (int i = 0; i < sets.size(); i++) {
            if (!sets.get(i).getEntries().isEmpty()) {
                drawDataSet(canvas, sets.get(i), i);
            }
        }
    }

    /** Draws one data set. */
    protected void drawDataSet(Canvas canvas, IBarDataSet dataSet, int index) {
        BarDataSet set = (BarDataSet) dataSet;
        Transformer trans = mChart.getTransformer(set.getAxisDependency());
        mShadowPaint.setColor(set.getBarShadowColor());
        BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(mAnimator.getPhaseX(), mAnimator.getPhaseY());
        buffer.setBarSpace(set.getBarSpace());
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(set.getAxisDependency()));
        buffer.feed(set);
        trans.pointValuesToPixel(buffer.buffer);
        int stackSize = set.getStackSize();
        mRenderPaint.setShader(null);
        for (int j = 0; j < buffer.size(); j += 4) {
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
                continue;
            }
            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) {
                break;
            }
            if (mChart.isDrawBarShadowEnabled()) {
                canvas.drawRect(buffer.buffer[j], mViewPortHandler.contentTop(), buffer.buffer[j + 2], mViewPortHandler.contentBottom(), mShadowPaint);
            }
            mRenderPaint.setColor(set.getColor(stackSize > 1 ? (j / 4) % stackSize : j / 4));
            canvas.drawRect(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3], mRenderPaint);
        }
    }

    /** Value texts, above (or inside the top of) each bar. */
    public void drawValues(Canvas canvas, BarData data, boolean aboveBar) {
        List<BarDataSet> sets = data.getDataSets();
        float space = Utils.convertDpToPixel(4.5f);
        for (int i = 0; i < sets.size(); i++) {
            BarDataSet set = sets.get(i);
            if (!set.isDrawValues()) {
                continue;
            }
            valuePaint.setColor(set.getValueTextColor());
            valuePaint.setTextSize(set.getValueTextSize());
            float textHeight = Utils.textHeight(valuePaint, "8");
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            for (BarEntry entry : set.getEntries()) {
                float value = entry.getVal();
                float[] point = new float[] {entry.getXIndex() * sets.size() + i + 0.5f, value * mAnimator.getPhaseY()};
                trans.pointValuesToPixel(point);
                if (!mViewPortHandler.isInBoundsLeft(point[0]) || !mViewPortHandler.isInBoundsRight(point[0])) {
                    continue;
                }
                String text = set.formatValue(value, entry, i, mViewPortHandler);
                if (text == null || text.isEmpty()) {
                    continue;
                }
                boolean up = value >= 0;
                float y;
                if (aboveBar) {
                    y = up ? point[1] - space : point[1] + textHeight + space;
                } else {
                    y = up ? point[1] + textHeight + space : point[1] - space;
                }
                canvas.drawText(text, point[0], y, valuePaint);
            }
        }
    }

    /** Darkens the highlighted bars. */
    public void drawHighlights(Canvas canvas, BarData data,
                               Highlight[] highlights) {
        if (highlights == null) {
            return;
        }
        List<BarDataSet> sets = data.getDataSets();
        for (Highlight highlight : highlights) {
            int index = highlight.getDataSetIndex();
            if (index < 0 || index >= sets.size()) {
                continue;
            }
            BarDataSet set = sets.get(index);
            for (BarEntry entry : set.getEntries()) {
                if (entry.getXIndex() != highlight.getXIndex()) {
                    continue;
                }
                float slot = entry.getXIndex() * sets.size() + index;
                float value = entry.getVal() * mAnimator.getPhaseY();
                float[] rect = new float[] {slot + set.getBarSpace() / 2f, Math.max(value, 0f),
                        slot + 1f - set.getBarSpace() / 2f, Math.min(value, 0f)};
                mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(rect);
                canvas.drawRect(rect[0], rect[1], rect[2], rect[3], highlightPaint);
            }
        }
    }
}
