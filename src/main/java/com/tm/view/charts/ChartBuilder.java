package com.tm.view.charts;

import android.content.Context;
import android.graphics.Color;

import com.tm.monitoring.MonitorData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws the daily bars of a usage period from a {@link MonitorData} history. Chart ids 3, 5, 7
 * show the outgoing values (mobile for data), 4, 6, 8 the incoming ones (Wi-Fi), 0, 1, 2 both.
 * The labels give the period's first and last day.
 */
public class ChartBuilder {

	private static final long DAY = 24L * 3600L * 1000L;

	private static final int[] COLORS = { Color.rgb(0, 150, 200), Color.rgb(120, 190, 60) };

	private final Context context;

	private String leftLabel = "";

	private String rightLabel = "";

	public ChartBuilder(Context context) {
		this.context = context;
	}

	public GraphicalView createDataChart(int chartId, int period, Map<Long, long[]> history) {
		return createChart(chartId, period, history);
	}

	public GraphicalView createCallChart(int chartId, int period, Map<Long, long[]> history) {
		return createChart(chartId, period, history);
	}

	public GraphicalView createSmsChart(int chartId, int period, Map<Long, long[]> history) {
		return createChart(chartId, period, history);
	}

	public String getLeftLabel() {
		return leftLabel;
	}

	public String getRightLabel() {
		return rightLabel;
	}

	private GraphicalView createChart(int chartId, int period, Map<Long, long[]> history) {
		final long[] range = MonitorData.getRange(period);
		final SimpleDateFormat format = new SimpleDateFormat("dd.MM.", Locale.getDefault());
		leftLabel = format.format(new Date(range[0]));
		rightLabel = format.format(new Date(range[1]));
		if (history == null) {
			return null;
		}
		final boolean total = chartId < 3;
		final boolean out = total || chartId % 2 == 1;
		final boolean in = total || chartId % 2 == 0;
		final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		final XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setMargins(new int[] { 4, 4, 4, 4 });
		renderer.setBarSpacing(0.3);
		renderer.setYAxisMin(0);
		for (int index = 0; index < 2; index++) {
			if (index == 0 ? !out : !in) {
				continue;
			}
			final XYSeries series = new XYSeries(index == 0 ? "out" : "in");
			int x = 0;
			for (long day = com.tm.util.DateHelper.getStartOfDay(range[0]); day <= range[1]; day = MonitorData.nextDay(day), x++) {
				final long[] values = history.get(day);
				series.add(x, values != null ? values[index] : 0);
			}
			dataset.addSeries(series);
			final XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(COLORS[index]);
			renderer.addSeriesRenderer(seriesRenderer);
		}
		final String[] types = new String[dataset.getSeriesCount()];
		java.util.Arrays.fill(types, BarChart.TYPE);
		return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);
	}
}
