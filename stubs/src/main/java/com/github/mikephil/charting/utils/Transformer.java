/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** Maps chart values (x, y pairs) to pixels of the content area. */
public class Transformer {

    private final ViewPortHandler viewPort;
    private float xMin;
    private float yMin;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public Transformer(ViewPortHandler viewPort) {
        this.viewPort = viewPort;
    }

    public void prepare(float xMin, float xRange, float yMin, float yRange) {
        RectF content = viewPort.getContentRect();
        this.xMin = xMin;
        this.yMin = yMin;
        scaleX = xRange == 0f ? 1f : content.width() / xRange;
        scaleY = yRange == 0f ? 1f : content.height() / yRange;
    }

    /** Turns value pairs into pixel pairs in place. */
    public void pointValuesToPixel(float[] points) {
        RectF content = viewPort.getContentRect();
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = content.left + (points[i] - xMin) * scaleX;
            points[i + 1] = content.bottom - (points[i + 1] - yMin) * scaleY;
        }
    }

    /** Pixel x back to a chart x value. */
    public float valueX(float pixelX) {
        return (pixelX - viewPort.getContentRect().left) / scaleX + xMin;
    }
}
