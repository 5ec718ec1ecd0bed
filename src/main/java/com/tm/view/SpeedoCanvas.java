/*
 * Draws a square speed gauge: a tick ring split into twelve arcs from 135°, a thick outer value
 * arc and a thin inner arc for a second value. setPrimaryValue and setSecondaryValue do not draw;
 * they start ValueAnimators whose listeners write primaryValue or secondaryValue and invalidate,
 * and onDraw reads those angles. onSizeChanged must run before the first draw, since it builds the
 * outer and inner bounds from the stroke widths. Colours come from layout attributes, with
 * resource colours as defaults.
 */
package com.tm.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evnedex.tmplus.R;
import com.tm.AppStyleables;

/**
 * View to show Speedometer scales
 */

public class SpeedoCanvas extends View {
    private Paint mainPaint;
    private Paint secondaryPaint;

    // the custom colors used to indicate levels
    private int primaryColor, tickColor, accentColor, accentLightColor;
    private RectF outerBounds;
    private RectF innerBounds;
    private float strokeWidth;
    private float tickStrokeWidth;
    private int updateCount = 0; // the secondary needle is animated only after more than 10 calls
    /**
     * Gauge zero in Android arc degrees, measured clockwise from the positive x axis, so the scale
     * begins at the lower left.
     */
    private final float startAngle = 135;

    /**
     * Sweep angles in degrees from startAngle, written by the animators and read in onDraw.
     */
    protected float primaryValue;
    protected float secondaryValue;

    // Animation utilities for primary and secondary needle
    private ValueAnimator primaryAnimator = new ValueAnimator();
    private ValueAnimator secondaryAnimator = new ValueAnimator();

    /**
     * The time when the UI was last animated
     */
    private long lastAnimationTime = 0;

    /**
     * The minimum interval between UI animations in ms
     */
    private final long minUpdateInterval = 300L;

    public SpeedoCanvas(Context context) {
        super(context);

        // Stroke widths are in dp and are converted to pixels each time they are used.
        this.strokeWidth = 15;
        this.tickStrokeWidth = this.strokeWidth / 5;
        initPaints();
        // Colours are read after the paints are built; onDraw sets the paint colours again on
        // every pass, so the attribute colours still apply.
        readAttributes(context, null);
    }

    public SpeedoCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.strokeWidth = 15;
        this.tickStrokeWidth = this.strokeWidth / 5;
        initPaints();
        readAttributes(context, attrs);
    }

    public SpeedoCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.strokeWidth = 15;
        this.tickStrokeWidth = this.strokeWidth / 5;
        initPaints();
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppStyleables.IconViewStyleable
                .SpeedoCanvas, 0, 0);

        try {
            // Each colour falls back to a resource colour when the layout leaves its index unset.
            primaryColor = typedArray.getColor(2,
                    getResources().getColor(R.color.primary_light));
            tickColor = typedArray.getColor(3,
                    getResources().getColor(R.color.blue_toned));
            accentColor = typedArray.getColor(0,
                    getResources().getColor(R.color.accent));
            accentLightColor = typedArray.getColor(1,
                    getResources().getColor(R.color.accent_light));
        } finally {
            typedArray.recycle();
        }
    }

    private void initPaints() {
        // Starts both values animating towards 2° from where they are.
        reset();

        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setColor(primaryColor);
        mainPaint.setStrokeWidth(strokeWidth);

        // Each listener copies the animated value into its field and invalidates, so every
        // animation frame redraws the gauge.
        configureAnimator(primaryAnimator, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SpeedoCanvas.this.primaryValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        configureAnimator(secondaryAnimator, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                SpeedoCanvas.this.secondaryValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        secondaryPaint = new Paint();
        secondaryPaint.setAntiAlias(true);
        secondaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setColor(accentColor);
        secondaryPaint.setStrokeWidth(tickStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Ticks are drawn first so the value arcs paint over them.
        drawTicks(canvas);

        mainPaint.setColor(primaryColor);
        mainPaint.setStrokeWidth(dpToPx(strokeWidth) * 1f);
        // Starting 1° early and sweeping 1° more keeps a short arc visible even at value 0.
        canvas.drawArc(outerBounds, startAngle - 1, primaryValue + 1, false, mainPaint);

        secondaryPaint.setStrokeWidth(dpToPx(tickStrokeWidth));
        secondaryPaint.setColor(accentLightColor);
        // The light arc covers the rest of the inner track up to 272.5° past the start; e.g. with
        // secondaryValue 90 it starts at 225° and sweeps 182.5°.
        canvas.drawArc(innerBounds, secondaryValue + startAngle, 272.5f - secondaryValue, false, secondaryPaint);

        secondaryPaint.setStrokeWidth(dpToPx(tickStrokeWidth) * 1f);
        secondaryPaint.setColor(accentColor);
        // The accent arc then draws the filled part up to the value over the same track.
        canvas.drawArc(innerBounds, startAngle - 1, secondaryValue + 1, false, secondaryPaint);
    }

    /**
     * Draw tick marks for the speed gauge
     *
     * @param canvas draw instructions
     */
    private void drawTicks(Canvas canvas) {
        mainPaint.setColor(tickColor);
        mainPaint.setStrokeWidth(dpToPx(this.strokeWidth));

        // Eleven ticks of 22.5° and a last one widened to 25.5°, so the ring runs from 135° to
        // 408°.
        final float segmentAngle = 22.5f;

        for (int i = 0; i < 12; i++) {
            float sw = segmentAngle;
            float x0 = startAngle + i * sw;
            float x1 = x0 + sw;

            if (i == 11) {
                x1 += 3;
                sw = 25.5f;
            }

            // Example: primaryValue 50 gives 185; the ticks ending at 157.5 and 180 are skipped
            // and the 180–202.5 tick is drawn from 185 with a 17° sweep.
            float valueAngle = startAngle + primaryValue;
            float gap;

            // ticks already covered by the value arc are skipped; a tick containing the value starts at it
            if (x1 - 0.5f < valueAngle) {
                continue;
            } else if (valueAngle > x0 && valueAngle < x1) {
                x0 = valueAngle;
                sw = x1 - x0;
                gap = 0;
            } else {
                // Untouched ticks lose 0.5° at the start and 0.5° at the end, leaving a gap
                // between neighbours.
                gap = 0.5f;
            }

            canvas.drawArc(outerBounds, x0 + gap, sw - 0.5f - gap, false, mainPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces a square of the smaller given side so the arcs stay circular; e.g. 400 × 300
        // becomes 300 × 300.
        int min = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        int w = MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(min, MeasureSpec.EXACTLY);
        super.onMeasure(w, h);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int padding = (int) dpToPx(this.strokeWidth - 2);
        setPadding(padding, padding, padding, padding);


        // Example at density 1: padding 13 px, outer inset 7.5 + 19.5 = 27 px, inner inset 13 + 15
        // + 12 = 40 px; half the stroke is included so the thick arc stays inside the view.
        float offset = dpToPx(this.strokeWidth / 2) + padding * 1.5f;
        this.outerBounds = new RectF(offset, offset, w - offset, h - offset);

        int offsetInt = (int) (padding + dpToPx(this.strokeWidth) + dpToPx(this.tickStrokeWidth) * 4);
        this.innerBounds = new RectF(offsetInt, offsetInt, w - offsetInt, h - offsetInt);
    }

    /**
     * Set the main needles value
     *
     * @param angle the angle (rotation) the needle will be drawn at
     */
    public void setPrimaryValue(float angle) {
        // Calls within 300 ms of the last accepted one are dropped, so at most one primary
        // animation starts per interval.
        if (lastAnimationTime + minUpdateInterval > System.currentTimeMillis()) {
            return;
        }

        lastAnimationTime = System.currentTimeMillis();

        // Animates from the currently drawn angle, so a new target continues from wherever the
        // needle is.
        primaryAnimator.setObjectValues(primaryValue, angle);
        primaryAnimator.start();
    }

    /**
     * Set the secondary needles value
     *
     * @param angle the angle (rotation) the needle will be drawn at
     */
    public void setSecondaryValue(float angle) {
        // The first ten calls only set the duration; from the eleventh call on, the needle
        // animates over 600 ms.
        updateCount++;
        if (updateCount > 10) {
            secondaryAnimator.setFloatValues(secondaryValue, angle);
            secondaryAnimator.setDuration(600);
            secondaryAnimator.start();
        } else {
            secondaryAnimator.setDuration(350);
        }
    }

    private void configureAnimator(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener updateListener) {
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(350);
        animator.addUpdateListener(updateListener);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void reset() {
        resetAnimated();
    }

    /**
     * Cancels any running animation first, then moves both values back to 2° over 350 ms from
     * their current angles.
     */
    public void resetAnimated() {
        primaryAnimator.cancel();
        primaryAnimator.setObjectValues(primaryValue, 2f);
        primaryAnimator.setDuration(350);
        primaryAnimator.start();

        secondaryAnimator.cancel();
        secondaryAnimator.setFloatValues(secondaryValue, 2f);
        secondaryAnimator.setDuration(350);
        secondaryAnimator.start();
    }
}
