/*
 * Converts a size in a TypedValue unit to pixels using the context's display metrics, with a
 * shortcut for density-independent pixels.
 */
package com.tm.util;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUtils {

    public static float dipToPixels(Context context, float dipValue) {
        return toPixels(context, dipValue, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static float toPixels(Context context, float dipValue, int complexUnit) {
        if (context == null) {
            // A missing context yields -1 rather than an exception, so callers must treat a
            // negative result as no conversion.
            return -1f;
        }
        return TypedValue.applyDimension(complexUnit, dipValue, context.getResources().getDisplayMetrics());
    }

}
