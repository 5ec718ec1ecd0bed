/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;
import android.view.View;

/** Holds the drawing phases (0..1) a chart multiplies its values with while it animates. */
public class ChartAnimator {

    private final View chart;
    private float phaseX = 1f;
    private float phaseY = 1f;

    public ChartAnimator(View chart) {
        this.chart = chart;
    }

    public float getPhaseX() {
        return phaseX;
    }

    public float getPhaseY() {
        return phaseY;
    }

    /** Grows the values from 0 to their height over the given time. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(Easing.interpolatorFor(easing));
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                chart.postInvalidateOnAnimation();
            }
        });
        phaseY = 0f;
        animator.start();
    }
}
