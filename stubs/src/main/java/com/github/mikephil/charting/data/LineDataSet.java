/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** The points of one line, with its colours and flags. */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    private boolean drawCubic = false;
    private boolean drawCircles = true;
    private boolean drawValues = true;
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private int highlightColor = Color.rgb(255, 187, 115);
    private int color = Color.rgb(140, 234, 255);

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    /** Smooth (cubic) line. */
    public void setDrawCubic(boolean cubic) {
        drawCubic = cubic;
    }

    /** A circle on each point. */
    public void setDrawCircles(boolean circles) {
        drawCircles = circles;
    }

    /** The value text above each point. */
    public void setDrawValues(boolean values) {
        drawValues = values;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setHighLightColor(int color) {
        highlightColor = color;
    }

    /** Line colour. */
    public void setColor(int color) {
        this.color = color;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDrawCubic() {
        return drawCubic;
    }

    public boolean isDrawCircles() {
        return drawCircles;
    }

    public boolean isDrawValues() {
        return drawValues;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getColor() {
        return color;
    }
}
