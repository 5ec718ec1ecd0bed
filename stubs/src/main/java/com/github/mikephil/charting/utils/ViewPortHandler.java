/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The chart's size and the rectangle its data is drawn into. */
public class ViewPortHandler {

    protected final RectF content = new RectF();
    protected float chartWidth;
    protected float chartHeight;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        content.set(offsetLeft, offsetTop, chartWidth - offsetRight, chartHeight - offsetBottom);
    }

    public RectF getContentRect() {
        return content;
    }

    public float getChartWidth() {
        return chartWidth;
    }

    public float getChartHeight() {
        return chartHeight;
    }

    /** True when x is not left of the content area. */
    public boolean isInBoundsLeft(float x) {
        return content.left <= x + 1f;
    }

    /** True when x is not right of the content area. */
    public boolean isInBoundsRight(float x) {
        return content.right >= x - 1f;
    }

    /** Top of the content area. */
    public float contentTop() {
        return content.top;
    }

    /** Bottom of the content area. */
    public float contentBottom() {
        return content.bottom;
    }
}
