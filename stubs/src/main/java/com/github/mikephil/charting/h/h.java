/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls (under the ProGuard names the callers use), written from those callers.
 */
package com.github.mikephil.charting.h;

import com.github.mikephil.charting.utils.ViewPortHandler;

/** ViewPortHandler. */
public class h extends ViewPortHandler {

    /** True when x is not left of the content area. */
    public boolean e(float x) {
        return content.left <= x + 1f;
    }

    /** True when x is not right of the content area. */
    public boolean f(float x) {
        return content.right >= x - 1f;
    }

    /** Top of the content area. */
    public float e() {
        return content.top;
    }

    /** Bottom of the content area. */
    public float h() {
        return content.bottom;
    }
}
