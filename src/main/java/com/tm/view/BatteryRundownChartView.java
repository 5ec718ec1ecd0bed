/*
 * Plots battery level over at most the last three days as a smoothed line chart. setRawData drops
 * the samples into half-hour buckets starting at the first sample, or three days ago if that is
 * later. It turns each non-empty bucket into one point through interpolateLevel, labels every
 * bucket with its start time, and shows the range's start and end dates beside the chart. Empty
 * buckets get a label but no point. Chart styling is applied once, after the views are bound in
 * onFinishInflate.
 */
package com.tm.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.evnedex.libs.gui.chart.charts.XLabelLineChartView;
import com.evnedex.libs.gui.chart.util.ChartStyle;
import com.evnedex.tmplus.R;
import com.ixvoza.netperform.data.BatteryUsageInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BatteryRundownChartView extends RelativeLayout {

    @BindView(R.id.chart) LineChart chart;
    @BindView(R.id.batteryRundownLabelLeft) TextView left;
    @BindView(R.id.batteryRundownLabelRight) TextView right;

    /**
     * Short date for the two range labels; short date and time for each bucket's x label.
     */
    private DateFormat dateFormat;
    private DateFormat dateTimeFormat;

    public BatteryRundownChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // The chart and labels come from this layout and are bound to the fields in
        // onFinishInflate.
        inflate(getContext(), R.layout.elem_device_battery_rundown, this);
    }

    public BatteryRundownChartView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must come before updateChart, which uses chart.
        ButterKnife.bind(this, this);
        updateChart();
    }

    /**
     * Fixes the left axis to 0..105, leaving room above a level of 100, and uses the accent color
     * for the axis and info text.
     */
    protected void updateChart() {
        ChartStyle.applyDefaults(chart);

        int chartAxisTxtColor = ContextCompat.getColor(getContext(), R.color.accent);

        chart.setDescription("");
        chart.getPaint(Chart.PAINT_INFO)
                .setColor(chartAxisTxtColor);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(chartAxisTxtColor);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setAxisMaxValue(105f);
        axisLeft.setAxisMinValue(0f);

        ChartStyle.applyTextSize(chart, 10f);
        chart.setExtraOffsets(XLabelLineChartView.STROKE_WIDTH, XLabelLineChartView.STROKE_WIDTH, XLabelLineChartView.STROKE_WIDTH, XLabelLineChartView.STROKE_WIDTH);
    }

    public void setRawData(TreeMap<Long, BatteryUsageInfo> data) {
        // data must not be empty, since TreeMap.firstKey throws NoSuchElementException on an empty
        // map.
        long startTime = data.firstKey();
        RundownBuckets buckets = new RundownBuckets(startTime);

        // Samples go into buckets in key order, which decides each bucket's first and last level.
        for(Map.Entry<Long, BatteryUsageInfo> e : data.entrySet()) {
            buckets.addUsage(e.getValue());
        }

        List<Entry> entries = new ArrayList<>(buckets.getBucketCount());
        List<String> labels = new ArrayList<>(buckets.getBucketCount());
        for(int i = 0; i < buckets.getBucketCount(); i++) {
            if(buckets.getBucket(i).hasSamples()) {
                float y = interpolateLevel(buckets, i);
                // The x value is the bucket index, so points stay aligned with labels even where
                // empty buckets get none.
                entries.add(new Entry(y, i));
            }
            long startX = buckets.getBucketStartMillis(i);
            labels.add(dateTimeFormat.format((new Date(startX))) +"");
        }

        // The left label shows the clamped start, which can be later than the first sample; the
        // right shows the time the buckets were built.
        left.setText(dateFormat.format(new Date(buckets.getStartMillis())));
        right.setText(dateFormat.format(new Date(buckets.getEndMillis())));

        LineDataSet dataSet = new LineDataSet(entries, "entries");
        dataSet.setDrawCubic(true);
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);

        int chartBrandTxtColor = ContextCompat.getColor(getContext(), R.color.accent);
        dataSet.setFillColor(chartBrandTxtColor);
        // 127 of 255 makes the fill about half transparent.
        dataSet.setFillAlpha(127);
        dataSet.setHighLightColor(chartBrandTxtColor);
        dataSet.setColor(chartBrandTxtColor);

        setData(new LineData(labels, dataSet));
    }

    /**
     * Reduces a bucket to one y value by looking at how the level moves into and out of it. The
     * neighbors are the nearest non-empty buckets on each side, and at either end the bucket's own
     * first or last level stands in.
     */
    private float interpolateLevel(RundownBuckets buckets, int i) {
        float value;
        RundownBuckets.RundownBucket bucket = buckets.getBucket(i);
        // A single sample is plotted as it is, with no neighbor lookup.
        if (bucket.getSampleCount() == 1) {
            value = bucket.getFirstLevel();
        } else {
            float startLevel = bucket.getFirstLevel();
            float endLevel = bucket.getLastLevel();
            float min = bucket.getMinLevel();
            float max = bucket.getMaxLevel();
            float prevEndLevel = startLevel;
            float nextStartLevel = endLevel;
            if (i > 0) {
                RundownBuckets.RundownBucket prevBucket = buckets.findPreviousValid(i);
                if (prevBucket != null) {
                    prevEndLevel = prevBucket.getLastLevel();
                }
            }

            if (i < buckets.getBucketCount() - 1) {
                RundownBuckets.RundownBucket nextBucket = buckets.findNextValid(i);
                if (nextBucket != null) {
                    nextStartLevel = nextBucket.getFirstLevel();
                }
            }

            // A dip plots the minimum, a peak the maximum, a bucket ending at 100 followed by 100
            // plots 100, and anything else plots the midpoint of min and max. Example: the
            // previous bucket ends at 60, this one holds 55, 50, 52, and the next starts at 58; 60
            // > 55 and 52 < 58, so 50 is plotted. A steady drain of 80 then 70 between 82 and 68
            // plots (80 + 70) / 2 = 75.
            if (prevEndLevel > startLevel && endLevel < nextStartLevel) {
                value = min;
            } else if (prevEndLevel < startLevel && endLevel > nextStartLevel) {
                value = max;
            } else if (endLevel == 100F && nextStartLevel == 100F) {
                value = endLevel;
            } else {
                value = (max + min) / 2F;
            }
        }
        return value;
    }

    /**
     * Replaces the chart's whole data and redraws it.
     */
    public void setData(LineData data) {
        chart.setData(data);
        chart.invalidate();
    }

    /**
     * Splits the span from the clamped start to construction time into consecutive 30-minute
     * buckets; addUsage drops samples that fall before the start or past the last bucket.
     */
    private static class RundownBuckets {
        private final long nowMillis;
        private final long startMillis;
        private List<RundownBucket> buckets;

        private static final long STEP_DURATION = 1000L * 60L * 30L;
        private static final long DAY_DURATION = 1000L * 60L * 60L * 24L;
        private static final long MAX_DURATION = DAY_DURATION * 3L; // 3 days

        RundownBuckets(long startMillis) {
            this.nowMillis = System.currentTimeMillis();
            // Never starts more than three days before now, so older samples fall before
            // startMillis and are ignored.
            this.startMillis = Math.max(startMillis, nowMillis - MAX_DURATION);

            double duration = nowMillis - this.startMillis;
            // Rounds the span up to whole half-hour steps: the fraction of a day times 48 steps
            // per day. Example: a 70-minute span gives 70 / 1440 * 48 = 2.33, rounded up to 3
            // buckets. A span of zero gives no buckets.
            long bucketCount = (long) Math.ceil((duration * 1d / DAY_DURATION) * (DAY_DURATION / STEP_DURATION));
            this.buckets = new ArrayList<>((int) bucketCount);
            for(int i = 0; i < bucketCount; i++) {
                this.buckets.add(new RundownBucket());
            }
        }

        void addUsage(BatteryUsageInfo usage) {
            // The index counts whole steps since the start, so a sample exactly 30 minutes after
            // the start goes to bucket 1, not 0.
            int index = bucketIndexFor(usage.getTimestamp());
            if(index >= 0 && index < buckets.size()) {
                buckets.get(index).add(usage);
            }
        }

        long getStartMillis() {
            return startMillis;
        }

        long getEndMillis() {
            return nowMillis;
        }

        int getBucketCount() {
            return buckets.size();
        }

        private int bucketIndexFor(long timestamp) {
            long delta = timestamp - startMillis;
            if(delta < 0) {
                return -1;
            }
            return (int)(delta / STEP_DURATION);
        }

        RundownBucket getBucket(int i) {
            return buckets.get(i);
        }

        @Nullable
        RundownBucket findPreviousValid(int i) {
            if(i > 0 && i < getBucketCount()) {
                for(int x = i-1; x >= 0; x--) {
                    RundownBucket prev = buckets.get(x);
                    if(prev.hasSamples()) {
                        return prev;
                    }
                }
            }
            return null;
        }

        @Nullable
        RundownBucket findNextValid(int i) {
            if(i >= 0 && i < getBucketCount() - 1) {
                for(int x = i+1; x < getBucketCount(); x++) {
                    RundownBucket next = buckets.get(x);
                    if(next.hasSamples()) {
                        return next;
                    }
                }
            }
            return null;
        }

        long getBucketStartMillis(int i) {
            // i is promoted to long because STEP_DURATION is long, so the product does not
            // overflow int.
            return startMillis + (i * STEP_DURATION);
        }

        /**
         * Keeps samples in insertion order. The first and last level methods need at least one
         * sample, so callers check hasSamples first.
         */
        static class RundownBucket {
            private List<BatteryUsageInfo> samples;

            RundownBucket() {
                this.samples = new ArrayList<>();
            }

            void add(BatteryUsageInfo usage) {
                samples.add(usage);
            }

            float getFirstLevel() {
                return samples.get(0).getLevel();
            }

            float getLastLevel() {
                return samples.get(samples.size() - 1).getLevel();
            }

            float getMinLevel() {
                // Starting at 110 here and at -1 in getMaxLevel means any sample replaces the
                // start value; an empty bucket returns those values.
                float min = 110f;
                for(BatteryUsageInfo bi : samples) {
                    min = Math.min(min, bi.getLevel());
                }
                return min;
            }

            float getMaxLevel() {
                float max = -1f;
                for(BatteryUsageInfo bi : samples) {
                    max = Math.max(max, bi.getLevel());
                }
                return max;
            }

            boolean hasSamples() {
                return samples.size() > 0;
            }

            int getSampleCount() {
                return samples.size();
            }
        }

    }

}
