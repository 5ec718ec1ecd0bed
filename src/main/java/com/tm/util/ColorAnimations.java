/*
 * Builds a ValueAnimator that blends between two packed ARGB colors over the given duration; the
 * caller adds update listeners and starts it.
 */
package com.tm.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.support.annotation.ColorInt;

public final class ColorAnimations {

    public static ValueAnimator createColorAnimator(@ColorInt int colorFrom, @ColorInt int colorTo, int duration) {
        // ArgbEvaluator interpolates alpha, red, green and blue separately, so a mid-point value
        // mixes each channel rather than the whole int.
        final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(duration);
        return colorAnimation;
    }

}
