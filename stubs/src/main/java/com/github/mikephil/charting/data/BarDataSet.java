/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** The bars of one series, with their colours and value texts. */
public class BarDataSet implements IBarDataSet {

    private static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("0.#");

    private final List<BarEntry> entries;
    private String label;
    private String[] stackLabels = new String[0];
    private List<Integer> colors = new ArrayList<>();
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = Utils.convertDpToPixel(10f);
    private ValueFormatter valueFormatter;
    private boolean drawValues = true;
    private final float barSpace = 0.15f;
    private final int shadowColor = Color.rgb(215, 215, 215);

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<BarEntry>() : entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    /** Labels of the stack parts (legend). */
    public void setStackLabels(String[] labels) {
        stackLabels = labels;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Colours from colour resource ids. */
    public void setColors(int[] colorResIds, Context context) {
        colors = new ArrayList<>();
        for (int id : colorResIds) {
            colors.add(context.getResources().getColor(id));
        }
    }

    public void setColors(int[] colors) {
        this.colors = new ArrayList<>();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    /** One colour for all bars. */
    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    /** Value text size in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = Utils.convertDpToPixel(size);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setValueFormatter(final IValueFormatter formatter) {
        valueFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return formatter.getFormattedValue(value, entry, dataSetIndex, viewPortHandler);
            }
        };
    }

    /** The axis the bars are measured against. */
    public YAxis.AxisDependency getAxisDependency() {
        return YAxis.AxisDependency.LEFT;
    }

    /** Shadow colour. */
    public int getBarShadowColor() {
        return shadowColor;
    }

    /** Space between bars, as part of a bar slot. */
    public float getBarSpace() {
        return barSpace;
    }

    public void setDrawValues(boolean draw) {
        drawValues = draw;
    }

    public boolean isDrawValues() {
        return drawValues;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public String[] getStackLabels() {
        return stackLabels;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSizePx(float size) {
        valueTextSize = size;
    }

    public String formatValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPort) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, entry, dataSetIndex, viewPort);
        }
        return DEFAULT_FORMAT.format(value);
    }

    /** Parts per bar: the length of the first stacked entry, else 1. */
    public int getStackSize() {
        for (BarEntry entry : entries) {
            if (entry.getVals() != null) {
                return entry.getVals().length;
            }
        }
        return 1;
    }

    public boolean isStacked() {
        return getStackSize() > 1;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (BarEntry entry : entries) {
            min = Math.min(min, low(entry));
        }
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (BarEntry entry : entries) {
            max = Math.max(max, high(entry));
        }
        return max;
    }

    private static float low(BarEntry entry) {
        if (entry.getVals() == null) {
            return entry.getVal();
        }
        float neg = 0f;
        for (float v : entry.getVals()) {
            if (v < 0) {
                neg += v;
            }
        }
        return neg;
    }

    private static float high(BarEntry entry) {
        if (entry.getVals() == null) {
            return entry.getVal();
        }
        float pos = 0f;
        for (float v : entry.getVals()) {
            if (v > 0) {
                pos += v;
            }
        }
        return pos;
    }
}
