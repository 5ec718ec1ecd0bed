/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * A chart with an x axis of labelled indexes and a y axis on each side. Subclasses give the data
 * range and draw the data.
 */
public abstract class Chart extends View {

    /** Index of the paint for the "no data" text. */
    public static final int PAINT_INFO = 7;

    private ViewPortHandler mViewPort;
    private ChartAnimator mAnimator;
    private XAxis mXAxis;
    private YAxis mAxisLeft;
    private YAxis mAxisRight;
    private Transformer mLeftTransformer;
    private Transformer mRightTransformer;
    private YAxisRenderer mLeftAxisRenderer;
    private Legend mLegend;
    private Paint mInfoPaint;
    private Paint mDescPaint;
    private Paint mXLabelPaint;
    private Paint mGridBackgroundPaint;
    private Paint mBorderPaint;
    private Paint mLinePaint;
    private String mDescription;
    private String mNoDataText;
    private String mNoDataTextDescription;
    private boolean mTouchEnabled;
    private boolean mHighlightPerTap;
    private boolean mDrawGridBackground;
    private boolean mDrawBorders;
    private float mExtraLeft;
    private float mExtraTop;
    private float mExtraRight;
    private float mExtraBottom;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /** Sets the chart up; runs from the constructors. */
    protected void init() {
        setWillNotDraw(false);
        mViewPort = new ViewPortHandler();
        mAnimator = new ChartAnimator(this);
        mXAxis = new XAxis();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftTransformer = new Transformer(mViewPort);
        mRightTransformer = new Transformer(mViewPort);
        mLeftAxisRenderer = new YAxisRenderer(mViewPort, mAxisLeft, mLeftTransformer);
        mLegend = new Legend();
        mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
        mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
        mDescPaint.setTextSize(Utils.convertDpToPixel(9f));
        mXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mDescription = "";
        mNoDataText = "No chart data available.";
        mNoDataTextDescription = null;
        mTouchEnabled = true;
        mHighlightPerTap = true;
        mDrawGridBackground = true;
        mDrawBorders = false;
    }

    // ---- what the subclasses supply

    protected abstract boolean hasData();

    protected abstract List<String> xLabels();

    /** Chart x value of the lowest and the highest point of the x range. */
    protected abstract float xMin();

    protected abstract float xMax();

    /** Chart x value under the label of x index i. */
    protected abstract float xPositionOf(int index);

    protected abstract float yMin();

    protected abstract float yMax();

    protected abstract void drawData(Canvas canvas);

    protected abstract void drawValues(Canvas canvas);

    protected void drawHighlights(Canvas canvas) {
    }

    /** Renderer of the right axis labels. */
    protected YAxisRenderer rightAxisRenderer() {
        return null;
    }

    /** (label, colour) pairs of the legend. */
    protected void collectLegend(List<String> labels, List<Integer> colors) {
    }

    // ---- called members

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPort;
    }

    public Paint getPaint(int which) {
        if (which == PAINT_INFO) {
            return mInfoPaint;
        }
        return null;
    }

    /** Extra space around the chart, in pixels. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
    }

    /** Grows the values from 0 (y animation). */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        mAnimator.animateY(durationMillis, easing);
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return mTouchEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighlightPerTap;
    }

    public void setDrawGridBackground(boolean draw) {
        mDrawGridBackground = draw;
    }

    public void setDrawBorders(boolean draw) {
        mDrawBorders = draw;
    }

    protected Transformer transformerFor(YAxis.AxisDependency side) {
        return side == YAxis.AxisDependency.RIGHT ? mRightTransformer : mLeftTransformer;
    }

    protected Transformer leftTransformer() {
        return mLeftTransformer;
    }

    protected Transformer rightTransformer() {
        return mRightTransformer;
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            drawNoData(canvas);
            return;
        }
        YAxisRenderer rightRenderer = rightAxisRenderer();
        if (rightRenderer == null) {
            rightRenderer = new YAxisRenderer(mViewPort, mAxisRight, mRightTransformer);
        }

        float dataMin = yMin();
        float dataMax = yMax();
        mAxisLeft.computeAxis(dataMin, dataMax);
        mAxisRight.computeAxis(dataMin, dataMax);

        List<String> legendLabels = new java.util.ArrayList<>();
        List<Integer> legendColors = new java.util.ArrayList<>();
        if (mLegend.isEnabled()) {
            collectLegend(legendLabels, legendColors);
        }
        calculateOffsets(rightRenderer, !legendLabels.isEmpty());

        float xMin = xMin();
        float xRange = xMax() - xMin;
        mLeftTransformer.prepare(xMin, xRange, mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisRange());
        mRightTransformer.prepare(xMin, xRange, mAxisRight.getAxisMinimum(), mAxisRight.getAxisRange());

        RectF content = mViewPort.getContentRect();
        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        drawXGridLines(canvas);
        mLeftAxisRenderer.renderGridLines(canvas);
        rightRenderer.renderGridLines(canvas);

        int save = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        drawHighlights(canvas);
        canvas.restoreToCount(save);

        drawXAxisLine(canvas);
        mLeftAxisRenderer.renderAxisLine(canvas);
        rightRenderer.renderAxisLine(canvas);

        drawValues(canvas);
        drawXLabels(canvas);
        mLeftAxisRenderer.renderAxisLabels(canvas);
        rightRenderer.renderAxisLabels(canvas);

        if (mDrawBorders) {
            canvas.drawRect(content, mBorderPaint);
        }
        drawLegend(canvas, legendLabels, legendColors);
        if (mDescription != null && !mDescription.isEmpty()) {
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - Utils.convertDpToPixel(10f),
                    getHeight() - getPaddingBottom() - Utils.convertDpToPixel(10f), mDescPaint);
        }
    }

    private void drawNoData(Canvas canvas) {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        if (mNoDataText != null && !mNoDataText.isEmpty()) {
            canvas.drawText(mNoDataText, x, y, mInfoPaint);
        }
        if (mNoDataTextDescription != null && !mNoDataTextDescription.isEmpty()) {
            float lineHeight = Utils.textHeight(mInfoPaint, mNoDataTextDescription);
            canvas.drawText(mNoDataTextDescription, x, y + lineHeight * 1.75f, mInfoPaint);
        }
    }

    private float legendHeight() {
        mXLabelPaint.setTextSize(mLegend.getTextSize());
        return Utils.textHeight(mXLabelPaint, "Ag") + Utils.convertDpToPixel(10f);
    }

    private void calculateOffsets(YAxisRenderer rightRenderer, boolean legend) {
        float space = Utils.convertDpToPixel(5f);
        float left = mExtraLeft + getPaddingLeft() + space;
        float right = mExtraRight + getPaddingRight() + space;
        float top = mExtraTop + getPaddingTop() + space;
        float bottom = mExtraBottom + getPaddingBottom() + space;
        if (isOutsideLabels(mAxisLeft)) {
            left += mLeftAxisRenderer.maxLabelWidth() + space * 2;
        }
        if (isOutsideLabels(mAxisRight)) {
            right += rightRenderer.maxLabelWidth() + space * 2;
        }
        if (isOutsideLabels(mAxisLeft) || isOutsideLabels(mAxisRight)) {
            // Room for half a label above the top and below the bottom grid line.
            top += Utils.convertDpToPixel(5f);
            bottom += Utils.convertDpToPixel(5f);
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabels()) {
            mXLabelPaint.setTextSize(mXAxis.getTextSize());
            float height = Utils.textHeight(mXLabelPaint, "Ag") + space;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += height;
            } else {
                top += height;
            }
        }
        if (legend) {
            bottom += legendHeight();
        }
        mViewPort.setChartDimens(getWidth(), getHeight());
        mViewPort.restrainViewPort(left, top, right, bottom);
    }

    private boolean isOutsideLabels(YAxis axis) {
        return axis.isEnabled() && axis.isDrawLabels()
                && axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
    }

    private int labelStep(List<String> labels) {
        if (mXAxis.getLabelsToSkip() >= 0) {
            return mXAxis.getLabelsToSkip() + 1;
        }
        float widest = 1f;
        for (String label : labels) {
            widest = Math.max(widest, Utils.textWidth(mXLabelPaint, label));
        }
        float width = mViewPort.getContentRect().width();
        int fitting = Math.max(1, (int) (width / (widest * 1.5f)));
        return Math.max(1, (int) Math.ceil(labels.size() / (double) fitting));
    }

    private void drawXGridLines(Canvas canvas) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLines()) {
            return;
        }
        List<String> labels = xLabels();
        mLinePaint.setColor(mXAxis.getGridColor());
        mLinePaint.setStrokeWidth(1f);
        RectF content = mViewPort.getContentRect();
        mXLabelPaint.setTextSize(mXAxis.getTextSize());
        int step = labelStep(labels);
        for (int i = 0; i < labels.size(); i += step) {
            float[] point = new float[] {xPositionOf(i), 0f};
            mLeftTransformer.pointValuesToPixel(point);
            canvas.drawLine(point[0], content.top, point[0], content.bottom, mLinePaint);
        }
    }

    private void drawXAxisLine(Canvas canvas) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLine()) {
            return;
        }
        mLinePaint.setColor(mXAxis.getGridColor());
        mLinePaint.setStrokeWidth(1f);
        RectF content = mViewPort.getContentRect();
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
        canvas.drawLine(content.left, y, content.right, y, mLinePaint);
    }

    private void drawXLabels(Canvas canvas) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabels()) {
            return;
        }
        List<String> labels = xLabels();
        mXLabelPaint.setTextSize(mXAxis.getTextSize());
        mXLabelPaint.setColor(mXAxis.getTextColor());
        RectF content = mViewPort.getContentRect();
        float space = Utils.convertDpToPixel(4f);
        float height = Utils.textHeight(mXLabelPaint, "Ag");
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? content.bottom + space + height : content.top - space;
        int step = labelStep(labels);
        for (int i = 0; i < labels.size(); i += step) {
            String label = labels.get(i);
            if (label == null || label.isEmpty()) {
                continue;
            }
            float[] point = new float[] {xPositionOf(i), 0f};
            mLeftTransformer.pointValuesToPixel(point);
            float x = point[0];
            if (mXAxis.isAvoidFirstLastClipping()) {
                float half = Utils.textWidth(mXLabelPaint, label) / 2f;
                x = Math.max(x, content.left + half);
                x = Math.min(x, content.right - half);
            }
            canvas.drawText(label, x, y, mXLabelPaint);
        }
    }

    private void drawLegend(Canvas canvas, List<String> labels, List<Integer> colors) {
        if (labels.isEmpty()) {
            return;
        }
        mXLabelPaint.setTextSize(mLegend.getTextSize());
        mXLabelPaint.setColor(mLegend.getTextColor());
        mXLabelPaint.setTextAlign(Paint.Align.LEFT);
        Paint square = new Paint();
        square.setStyle(Paint.Style.FILL);
        float size = Utils.convertDpToPixel(8f);
        float space = Utils.convertDpToPixel(6f);
        float x = getPaddingLeft() + mExtraLeft + space;
        float y = getHeight() - getPaddingBottom() - mExtraBottom - space;
        for (int i = 0; i < labels.size(); i++) {
            square.setColor(colors.get(i));
            canvas.drawRect(x, y - size, x + size, y, square);
            x += size + space / 2f;
            canvas.drawText(labels.get(i), x, y, mXLabelPaint);
            x += Utils.textWidth(mXLabelPaint, labels.get(i)) + space * 2;
        }
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);
    }
}
