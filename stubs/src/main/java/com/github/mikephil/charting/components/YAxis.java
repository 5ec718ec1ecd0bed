/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the
 * members the app calls, written from those callers.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/** Value range and the label values drawn along it. */
public class YAxis extends AxisBase {

    /** The y axis a data set is measured against. */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    /** Where the labels go. */
    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    /** Number of labels computed by the last range update. */
    public int mEntryCount;

    private final AxisDependency side;
    private YAxisLabelPosition labelPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private YAxisValueFormatter formatter;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;
    private boolean customMin = false;
    private boolean customMax = false;
    private float axisMinimum = 0f;
    private float axisMaximum = 0f;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private boolean drawTopLabel = true;
    private float[] entries = new float[0];
    private DecimalFormat defaultFormat = new DecimalFormat("0");

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    /** Space above the highest value, in percent of the range. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /** Space below the lowest value, in percent of the range. */
    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    /** Fixed lower end of the axis. */
    public void setAxisMinValue(float min) {
        customMin = true;
        axisMinimum = min;
    }

    /** Fixed upper end of the axis. */
    public void setAxisMaxValue(float max) {
        customMax = true;
        axisMaximum = max;
    }

    public void setPosition(YAxisLabelPosition position) {
        labelPosition = position;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** Number of labels; with force they are spread evenly over the whole range. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    /** Text of label i. */
    public String getFormattedLabel(int index) {
        if (index < 0 || index >= entries.length) {
            return "";
        }
        if (formatter != null) {
            return formatter.getFormattedValue(entries[index], this);
        }
        return defaultFormat.format(entries[index]);
    }

    /** Whether the topmost label is drawn. */
    public boolean isDrawTopYLabelEntryEnabled() {
        return drawTopLabel;
    }

    public AxisDependency getSide() {
        return side;
    }

    public YAxisLabelPosition getLabelPosition() {
        return labelPosition;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisRange() {
        return Math.abs(axisMaximum - axisMinimum);
    }

    public float getEntry(int index) {
        return entries[index];
    }

    /** Sets the range from the data (unless fixed) and works out the label values. */
    public void computeAxis(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        if (range == 0f) {
            range = Math.abs(dataMax) > 0f ? Math.abs(dataMax) : 1f;
        }
        if (!customMin) {
            // Positive data starts at zero.
            axisMinimum = dataMin >= 0f ? 0f : dataMin - range / 100f * spaceBottom;
        }
        if (!customMax) {
            axisMaximum = dataMax + range / 100f * spaceTop;
        }
        if (axisMaximum <= axisMinimum) {
            axisMaximum = axisMinimum + 1f;
        }
        float span = axisMaximum - axisMinimum;
        float interval;
        if (forceLabels) {
            interval = span / (labelCount - 1);
            entries = new float[labelCount];
            for (int i = 0; i < labelCount; i++) {
                entries[i] = axisMinimum + i * interval;
            }
        } else {
            float raw = span / labelCount;
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double normalized = raw / magnitude;
            if (normalized > 5) {
                interval = (float) (10 * magnitude);
            } else if (normalized > 2) {
                interval = (float) (5 * magnitude);
            } else if (normalized > 1) {
                interval = (float) (2 * magnitude);
            } else {
                interval = (float) magnitude;
            }
            double first = Math.ceil(axisMinimum / interval) * interval;
            double last = Math.floor(axisMaximum / interval) * interval;
            int n = last < first ? 0 : (int) Math.floor((last - first) / interval + 0.001) + 1;
            n = Math.min(n, 50);
            entries = new float[n];
            for (int i = 0; i < n; i++) {
                entries[i] = (float) (first + i * interval);
            }
        }
        mEntryCount = entries.length;
        int decimals = interval < 1f && interval > 0f ? (int) Math.ceil(-Math.log10(interval)) : 0;
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        defaultFormat = new DecimalFormat(pattern.toString());
    }
}
