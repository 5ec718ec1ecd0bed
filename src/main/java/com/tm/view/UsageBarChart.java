/*
 * Wraps an MPAndroidChart BarChart to draw usage over time from rows of long pairs, where each row
 * holds a millisecond timestamp at index 0 and a usage value at index 1. The constructors read
 * optional colour attributes and fix the axis, legend and touch style once in setup. showUsage
 * draws one bar per row in a single colour, and showComparison stacks two series per row. Both
 * then build sparse date labels, switch the axes on or off by label count, and pass a BarData with
 * value text hidden to setData.
 */
package com.tm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.evnedex.libs.gui.chart.style.ChartStyle;
import com.evnedex.tmplus.R;
import com.tm.AppResources;
import com.tm.util.TimeFormat;

import java.util.ArrayList;

public class UsageBarChart extends BarChart {
    private int gridColor;
    private int labelColor;

    public UsageBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public UsageBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    private void setup(AttributeSet attrs) {
        // Theme colours are the defaults; the styleable values below override them only when attrs
        // is given and the attribute is set.
        gridColor = getResources().getColor(R.color.divider_light);
        labelColor = getResources().getColor(R.color.primary_text_light);

        if (attrs != null) {
            TypedArray typedArray = getContext().getTheme()
                    .obtainStyledAttributes(attrs, AppResources.Styleables.UsageBarChart, 0, 0);
            try {
                // Index 1 of the styleable feeds gridColor and index 0 feeds labelColor; the array
                // is recycled in finally, so it is returned even if a read throws.
                gridColor = typedArray.getInt(1, gridColor);
                labelColor = typedArray.getInt(0, labelColor);
            } finally {
                typedArray.recycle();
            }
        }

        YAxis yAxis = getAxisLeft(); // left y-axis
        yAxis.setEnabled(true);
        yAxis.setDrawGridLines(true);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setDrawAxisLine(false);
        yAxis.setGridColor(labelColor);
        yAxis.setTextColor(gridColor);
        ChartStyle.applyOffset(this, 0f);
        getAxisRight().setEnabled(false);

        XAxis xAxis = getXAxis();
        xAxis.setTextColor(gridColor);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setAvoidFirstLastClipping(true);

        ChartStyle.applyXAxisStyle(this);

        setTouchEnabled(true);
        setHighlightPerTapEnabled(true);
        setPadding(0, 0, 0, 0);
        getLegend().setEnabled(false);
        setDrawGridBackground(false);
        setDescription("");
        // Shown while no data has been set, drawn with the info paint coloured just below.
        setNoDataText(getResources().getString(R.string.usage_details_unselected_chart));
        getPaint(PAINT_INFO).setColor(gridColor);
        setNoDataTextDescription("");
        setDrawBorders(false);
        setBackgroundColor(Color.TRANSPARENT);
        // Animates the bars rising over 300 ms.
        animateY(300, Easing.EasingOption.EaseInOutQuad);
    }

    /**
     * Displays the specified usage values
     *
     * @param values
     * @param color
     */
    public void showUsage(long[][] values, int color) {
        // A null array leaves the chart's current data untouched.
        if (values == null) {
            return;
        }

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        BarDataSet dataSet = buildDataSet(values);
        dataSet.setColor(color);
        dataSets.add(dataSet);

        ArrayList<String> labels = buildLabels(values);
        updateAxes(labels.size());

        // Label count equals row count, so the bar at x index i pairs with label i.
        BarData data = new BarData(labels, dataSets);
        data.setDrawValues(false);
        setData(data);
    }

    /**
     * Displays the specified usage values for a comparison
     *
     * @param firstValues
     * @param secondValues
     * @param colors
     */
    public void showComparison(long[][] firstValues, long[][] secondValues, int[] colors) {
        if (firstValues == null || secondValues == null) {
            return;
        }

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        BarDataSet dataSet = buildComparisonDataSet(firstValues, secondValues);
        // Colours apply per stack slot: colors[0] goes to the first series and colors[1] to the
        // second.
        dataSet.setColors(colors);
        dataSets.add(dataSet);

        // Labels come from the timestamps in firstValues only.
        ArrayList<String> labels = buildLabels(firstValues);
        updateAxes(labels.size());

        BarData data = new BarData(labels, dataSets);
        data.setDrawValues(false);
        setData(data);
    }

    /**
     * Each row holds a millisecond timestamp at index 0. Only the first and last slots get a date
     * and the middle slots stay blank: 7 rows give a date, five blanks and a date. A single row
     * yields only one label.
     */
    private ArrayList<String> buildLabels(long[][] values) {
        int length = values.length;
        ArrayList<String> labels = new ArrayList<>();

        if (length < 1) {
            return labels;
        }

        long dateFrom = values[0][0];
        long dateTo = values[length - 1][0];
        // Whole days between the first and last row, truncated: rows 6.5 days apart give 6. The
        // divisor is 86,400,000, which fits in an int.
        int days = (int) ((dateTo - dateFrom) / (1000 * 60 * 60 * 24));
        labels.add(TimeFormat.formatDateOrWeekday(getContext(), dateFrom, days));

        for (int i = 0; i < length - 2; i++) {
            labels.add("");
        }

        if (length > 1) {
            labels.add(TimeFormat.formatDateOrWeekday(getContext(), dateTo, days));
        }
        return labels;
    }

    private BarDataSet buildComparisonDataSet(long[][] firstValues,
                                                long[][] secondValues) {
        // Rows past the end of the shorter array are dropped, so 7 and 5 rows give 5 stacked bars.
        int length = Math.min(firstValues.length, secondValues.length);
        ArrayList<BarEntry> values = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            long firstValue = firstValues[i][1];
            long secondValue = secondValues[i][1];
            // Each bar stacks the two values of row i in order, with the first series at the
            // bottom.
            values.add(new BarEntry(
                    new float[]{firstValue, secondValue}, i));
        }

        return new BarDataSet(values, "");
    }

    private BarDataSet buildDataSet(long[][] values) {
        int length = values.length;
        ArrayList<BarEntry> pieData = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            long value = values[i][1];
            // The x index is the row position, matching the label at the same position.
            pieData.add(new BarEntry(value, i));
        }

        return new BarDataSet(pieData, "");
    }

    private void updateAxes(int count) {
        // With no labels both axes are hidden, so an empty chart shows no bare axis.
        if (count < 1) {
            getAxisLeft().setEnabled(false);
            getXAxis().setEnabled(false);
        } else {
            getAxisLeft().setEnabled(true);
            getXAxis().setEnabled(true);
        }

        // Skips all labels but the ends: 7 labels skip 5, so only labels 0 and 6 are drawn,
        // matching the blanks from buildLabels. With 3 or fewer labels, the skip value is left as
        // it was.
        if (count > 3) {
            getXAxis().setLabelsToSkip(count - 2);
        }
    }
}
