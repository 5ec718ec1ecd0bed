/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public final class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }

    private Easing() {
    }

    static TimeInterpolator interpolatorFor(EasingOption option) {
        // EaseInOutQuad: quadratic in for the first half, quadratic out for the second.
        return new TimeInterpolator() {
            @Override
            public float getInterpolation(float t) {
                if (t < 0.5f) {
                    return 2f * t * t;
                }
                float u = -2f * t + 2f;
                return 1f - u * u / 2f;
            }
        };
    }
}
