/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Grid lines, axis line and labels, shared by the x and the y axes. */
public abstract class AxisBase extends ComponentBase {

    private int gridColor = Color.GRAY;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;

    /** Grid line colour. */
    public void setGridColor(int color) {
        gridColor = color;
    }

    /** Draws the grid lines. */
    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    /** Draws the axis line. */
    public void setDrawAxisLine(boolean draw) {
        drawAxisLine = draw;
    }

    /** Draws the labels. */
    public void setDrawLabels(boolean draw) {
        drawLabels = draw;
    }

    public int getGridColor() {
        return gridColor;
    }

    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    public boolean isDrawAxisLine() {
        return drawAxisLine;
    }

    public boolean isDrawLabels() {
        return drawLabels;
    }
}
