/*
 * Draws usage as a bar chart. setUsageData merges several timestamp-keyed maps into one ascending
 * TreeMap and builds one entry per timestamp, padded by zero entries at both ends. It then creates
 * date labels with a period-specific generator shared with the marker view, sets bar options and
 * colors from the period and the number of maps, and passes the data to the chart. The
 * constructors read theme attributes before configuring axes, marker and renderer.
 * setHighlightColors must run before setUsageData, and setColors too when more than one map is
 * given.
 */
package com.tm.view.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.evnedex.tmplus.R;
import com.tm.AppStyleables;
import com.tm.data.UsageData;
import com.tm.usage.UsagePeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UsageBarChart extends BarChart {

	/**
	 * Start as resource colors in setupDefaults, and XML attributes may override them there.
	 */
	private int						textColor;
	private int						axisColor;
	private List<Integer>			colors;
	private List<Integer>			highlightColors;
	/**
	 * Created in configureAxes. It receives the date label generator on every setUsageData call
	 * and the list passed to setHighlightColors.
	 */
	private UsageMarkerView			markerView;

	/**
	 * @param context context
	 * @param attrs XML attributes
	 */
	public UsageBarChart(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @param context context
	 * @param attrs XML attributes
	 * @param defStyleAttr defines the default Style Attributes
	 */
	public UsageBarChart(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Must precede configureAxes, which reads textColor and axisColor.
		setupDefaults(attrs);
		configureAxes();
	}

	/**
	 * Each entry's position is chartEntries.size() before it is added, so the leading zero gets 0,
	 * the timestamps get 1..n in ascending order and the trailing zero gets n+1. Three timestamps
	 * give five entries at positions 0 to 4.
	 */
	private static UsageDataSet buildDataSet(final Map<Long, List<UsageData>> usageGroupedByTimestamp) {
		final List<e.a.a.a.c.c_2> chartEntries = new ArrayList<>();
		// leading entry with zero value
		chartEntries.add(new e.a.a.a.c.c_2(0f, 0));
		for (final List<UsageData> dataSameTimestamp : usageGroupedByTimestamp.values()) {
			final e.a.a.a.c.c_2 chartEntry;
			// A timestamp with several values gets an array with one download+upload total per
			// value, taken from sumUsage, while a single value gets a plain total.
			if (dataSameTimestamp.size() > 1) {
				chartEntry = new e.a.a.a.c.c_2(sumUsage(dataSameTimestamp), chartEntries.size());
			} else {
				final UsageData usage = dataSameTimestamp.get(0);
				chartEntry = new e.a.a.a.c.c_2(usage.getDownloaded() + usage.getUploaded(), chartEntries.size());
			}

			chartEntries.add(chartEntry);
		}
		// trailing entry with zero value
		chartEntries.add(new e.a.a.a.c.c_2(0f, chartEntries.size()));
		return new UsageDataSet(chartEntries, "");
	}

	/**
	 * Example: [{10:a, 20:b}, {10:c}] gives {10:[a, c], 20:[b]}. Each list follows the order of
	 * the input maps.
	 */
	private static Map<Long, List<UsageData>> groupByTimestamp(final List<Map<Long, UsageData>> usageData) {
		final Map<Long, List<UsageData>> result = new TreeMap<>();
		for (final Map<Long, UsageData> singleData : usageData) {
			for (final Map.Entry<Long, UsageData> entry : singleData.entrySet()) {
				final Long timestamp = entry.getKey();
				if (!result.containsKey(timestamp)) {
					result.put(timestamp, new ArrayList<UsageData>());
				}
				result.get(timestamp)
				      .add(entry.getValue());
			}
		}
		return result;
	}

	private void applyData(final e.a.a.a.c.b dataSet, final List<String> dates) {
		final List<e.a.a.a.f.b.a> dataSets = new ArrayList<>();
		dataSets.add(dataSet);

		final e.a.a.a.c.g_2<e.a.a.a.f.b.a> data = new e.a.a.a.c.a(dates, dataSets);
		data.x(false);
		setData(data);
		f(300, Easing.EasingOption.EaseInOutQuad);
	}

	/**
	 * The right axis carries the theme colors and UsageValueFormatter labels, and the x axis sits
	 * at the bottom. Zoom and pinch are off, and a custom highlighter, marker and renderer are
	 * installed.
	 */
	private void configureAxes() {
		final e.a.a.a.b.g_2 sums = getAxisRight();
		sums.g(true);
		sums.z(false);
		sums.v(axisColor);
		sums.a0(e.a.a.a.b.g_2.b.OUTSIDE_CHART);
		sums.A(true);
		sums.h(textColor);
		sums.i(12f);
		sums.y(0f);
		sums.c0(14f);
		sums.b0(0f);
		sums.j(10f);
		sums.d0(new UsageValueFormatter(getContext()));

		final e.a.a.a.b.g_2 hidden = getAxisLeft();
		hidden.g(false);
		hidden.A(false);
		hidden.B(false);
		hidden.z(false);

		final e.a.a.a.b.f_2 xAxis = getXAxis();
		xAxis.M(e.a.a.a.b.f_2.a.BOTTOM);
		xAxis.g(true);
		xAxis.A(false);
		xAxis.z(true);
		xAxis.w(2f);
		xAxis.v(getResources().getColor(R.color.colorChartX));
		xAxis.K(true);
		xAxis.L(1);
		xAxis.i(12f);
		xAxis.h(textColor);
		xAxis.C = 0;
		xAxis.N(0);

		x(28f, 48f, 0f, 4f);
		setVisibleXRangeMinimum(-2f);
		getLegend().g(false);
		setDrawGridBackground(false);
		setDescription("");
		setNoDataText(getResources().getString(R.string.usage_details_unselected_chart));
		n(7).setColor(textColor);
		setHighlighter(new UsageHighlighter(this));
		setScaleEnabled(false);
		setPinchZoom(false);
		setBackgroundColor(Color.TRANSPARENT);
		markerView = new UsageMarkerView(getContext());
		setMarkerView(markerView);
		setRenderer(new UsageRenderer(this, getAnimator(), getViewPortHandler()));
	}

	private void applyPeriod(final UsagePeriod period, final UsageDataSet dataSet, final List<String> dates,
	                         final int size) {
		// Bar settings are applied to the data set before applyData hands it to the chart.
		configureDataSet(dataSet, period, size);
		applyData(dataSet, dates);
	}

	private void configureDataSet(final UsageDataSet dataSet, final UsagePeriod period, final int size) {
		// MONTH uses 25, WEEK 35 and DAY 45. Any other period keeps the data set's current value.
		switch (period) {
			case MONTH:
				dataSet.I0(25f);
				break;
			case WEEK:
				dataSet.I0(35f);
				break;
			case DAY:
				dataSet.I0(45f);
				break;
			default:

				break;
		}
		// subList throws IndexOutOfBoundsException when size exceeds the list length, and the
		// default colors list has one element. It returns a view, so later changes to the caller's
		// list show through.
		dataSet.A0(colors.subList(0, size));
		dataSet.y0(e.a.a.a.b.g_2.a.RIGHT);
		// highlight
		dataSet.L0(highlightColors.subList(0, size));
	}

	/**
	 * Example: two items with downloaded/uploaded of 100/20 and 5/0 give [120, 5].
	 */
	private static float[] sumUsage(final List<UsageData> data) {
		final float[] usageSum = new float[data.size()];
		for (int index = 0; index < data.size(); index++) {
			final UsageData singleData = data.get(index);
			usageSum[index] = singleData.getDownloaded() + singleData.getUploaded();
		}
		return usageSum;
	}

	private void setupDefaults(final AttributeSet attrs) {
		textColor = getResources().getColor(R.color.colorChartText);
		axisColor = getResources().getColor(R.color.colorChartX);
		colors = Collections.singletonList(getResources().getColor(R.color.accent));
		if (attrs != null) {
			final TypedArray typedArray = getContext().getTheme()
			                                          .obtainStyledAttributes(attrs, AppStyleables.UsageBarChart, 0, 0);
			try {
				// Attribute index 1 overrides textColor and index 0 overrides axisColor. The raw
				// integer is used as the color, and the resource color is the fallback.
				textColor = typedArray.getInt(1, textColor);
				axisColor = typedArray.getInt(0, axisColor);
			} finally {
				typedArray.recycle();
			}
		}
	}

	/**
	 * Clears the chart: calls {@code #p(null)}
	 */
	public void clearChart() {
		p(null);
	}

	/**
	 * data to display
	 *
	 * @param usageData list of timestamp-to-usage maps, one per bar color
	 * @param period usage data interval
	 */
	public void setUsageData(final List<Map<Long, UsageData>> usageData, final UsagePeriod period) {
		// A null list returns before clearChart, so the previous chart stays visible.
		if (usageData == null) {
			return;
		}
		// first clear old chart data
		clearChart();
		final Map<Long, List<UsageData>> usageGroupedByTimestamp = groupByTimestamp(usageData);
		final UsageDataSet dataSet = buildDataSet(usageGroupedByTimestamp);

		// The same generator labels the axis here and formats the marker, and one label is made
		// per timestamp in ascending order.
		final DateLabelGenerator generator = DateLabelGenerators.forPeriod(period);
		markerView.setDateLabelGenerator(generator);
		final List<String> dates = generator.createLabels(getContext(), usageGroupedByTimestamp.keySet());
		// size is the number of input maps, not timestamps, and it bounds both color sublists.
		applyPeriod(period, dataSet, dates, usageData.size());
	}

	/**
	 * @param colors colors of the bars
	 */
	public void setColors(final List<Integer> colors) {
		this.colors = colors;
	}

	/**
	 * @param highlightColors highlight colors of the bars
	 */
	public void setHighlightColors(final List<Integer> highlightColors) {
		// The marker gets the same list instance that configureDataSet later slices.
		markerView.setColors(highlightColors);
		this.highlightColors = highlightColors;
	}
}
