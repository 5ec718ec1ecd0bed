/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/** Bar chart; bars of x index i (one per data set) fill the slot [i, i + 1) of the x range. */
public class BarChart extends Chart implements BarDataProvider {

    /** Renderer of the right y axis. */
    protected YAxisRenderer mAxisRendererRight;
    /** The view port. */
    protected ViewPortHandler mViewPortHandler;
    /** The right y axis. */
    protected YAxis mAxisRight;
    /** Transformer of the right y axis. */
    protected Transformer mRightAxisTransformer;

    private BarChartRenderer mRenderer;
    private BarData mData;
    private OnChartValueSelectedListener mSelectionListener;
    private Highlight[] mHighlights;
    private boolean mDrawValueAboveBar;
    private boolean mDrawBarShadow;
    private float mDownX;
    private float mDownY;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        mViewPortHandler = getViewPortHandler();
        mAxisRight = getAxisRight();
        mRightAxisTransformer = rightTransformer();
        mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
        mRenderer = new BarChartRenderer(this, getAnimator(), mViewPortHandler);
        mDrawValueAboveBar = true;
        mDrawBarShadow = false;
    }

    public void setData(BarData data) {
        mData = data;
        mHighlights = null;
        if (data != null) {
            mRenderer.initBuffers(data);
        }
        invalidate();
    }

    public void setRenderer(BarChartRenderer renderer) {
        mRenderer = renderer;
        if (mData != null) {
            mRenderer.initBuffers(mData);
        }
    }

    public BarChartRenderer getRenderer() {
        return mRenderer;
    }

    public void setDrawValueAboveBar(boolean above) {
        mDrawValueAboveBar = above;
    }

    public void setDrawBarShadow(boolean draw) {
        mDrawBarShadow = draw;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** Highlights these values; null clears the highlight. The listener is not told. */
    public void highlightValues(Highlight[] highlights) {
        mHighlights = highlights;
        invalidate();
    }

    /** Highlights one value; the listener is not told. */
    public void highlightValue(Highlight highlight) {
        highlightValues(highlight == null ? null : new Highlight[] {highlight});
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return transformerFor(axis);
    }

    @Override
    public boolean isInverted(YAxis.AxisDependency axis) {
        return false;
    }

    @Override
    public boolean isDrawBarShadowEnabled() {
        return mDrawBarShadow;
    }

    private int setCount() {
        return mData == null ? 1 : Math.max(1, mData.getDataSets().size());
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
        int count = mData.getXVals().size();
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                count = Math.max(count, entry.getXIndex() + 1);
            }
        }
        return Math.max(1, count) * setCount();
    }

    @Override
    protected float xPositionOf(int index) {
        return index * setCount() + setCount() / 2f;
    }

    @Override
    protected float yMin() {
        float min = Float.MAX_VALUE;
        for (BarDataSet set : mData.getDataSets()) {
            if (!set.getEntries().isEmpty()) {
                min = Math.min(min, set.getYMin());
            }
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    @Override
    protected float yMax() {
        float max = -Float.MAX_VALUE;
        for (BarDataSet set : mData.getDataSets()) {
            if (!set.getEntries().isEmpty()) {
                max = Math.max(max, set.getYMax());
            }
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    @Override
    protected YAxisRenderer rightAxisRenderer() {
        return mAxisRendererRight;
    }

    @Override
    protected void drawData(Canvas canvas) {
        mRenderer.drawData(canvas, mData);
    }

    @Override
    protected void drawValues(Canvas canvas) {
        mRenderer.drawValues(canvas, mData, mDrawValueAboveBar);
    }

    @Override
    protected void drawHighlights(Canvas canvas) {
        mRenderer.drawHighlights(canvas, mData, mHighlights);
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (BarDataSet set : mData.getDataSets()) {
            String[] stackLabels = set.getStackLabels();
            if (set.isStacked() && stackLabels.length > 0) {
                for (int i = 0; i < stackLabels.length; i++) {
                    labels.add(stackLabels[i]);
                    colors.add(set.getColor(i));
                }
            } else if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || !hasData()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = Utils.convertDpToPixel(8f);
                if (Math.abs(event.getX() - mDownX) < slop && Math.abs(event.getY() - mDownY) < slop) {
                    onTap(event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onTap(float x, float y) {
        if (!isHighlightPerTapEnabled()) {
            return;
        }
        Highlight tapped = null;
        BarEntry tappedEntry = null;
        if (getViewPortHandler().getContentRect().contains(x, y)) {
            int slot = (int) Math.floor(leftTransformer().valueX(x));
            int xIndex = slot / setCount();
            int dataSetIndex = slot % setCount();
            if (slot >= 0 && dataSetIndex < mData.getDataSets().size()) {
                for (BarEntry entry : mData.getDataSets().get(dataSetIndex).getEntries()) {
                    if (entry.getXIndex() == xIndex) {
                        tappedEntry = entry;
                        tapped = new Highlight(xIndex, dataSetIndex);
                        break;
                    }
                }
            }
        }
        boolean same = tapped != null && mHighlights != null && mHighlights.length == 1
                && mHighlights[0].getXIndex() == tapped.getXIndex() && mHighlights[0].getDataSetIndex() == tapped.getDataSetIndex();
        if (tapped == null || same) {
            highlightValues((Highlight[]) null);
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            highlightValue(tapped);
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(tappedEntry, tapped.getDataSetIndex(), tapped);
            }
        }
    }
}
