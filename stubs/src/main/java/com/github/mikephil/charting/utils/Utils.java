/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

public final class Utils {

    private static final Rect BOUNDS = new Rect();

    private Utils() {
    }

    /** Converts dp to pixels with the display density. */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float textWidth(Paint paint, String text) {
        return paint.measureText(text == null ? "" : text);
    }

    public static float textHeight(Paint paint, String text) {
        String s = (text == null || text.isEmpty()) ? "0" : text;
        paint.getTextBounds(s, 0, s.length(), BOUNDS);
        return BOUNDS.height();
    }
}
