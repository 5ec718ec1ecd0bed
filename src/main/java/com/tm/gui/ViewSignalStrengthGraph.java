/*
 * Builds a bar chart of signal-strength readings, one bar per array index on an x range of -0.5 to
 * 50.5, with gray top and right frame lines and text captions for the current, maximum and minimum
 * readings. Readings are stored as positive magnitudes, drawn as 120 minus the value and labeled
 * with a leading minus sign; 0 marks an empty slot and values above 120 are not drawn. All state
 * is static, so getGraph runs its helpers in a fixed order: data and grid first, then the dataset,
 * renderer settings and labels, and last the per-series renderers, whose indices must match the
 * dataset. generateDataForSignalStrengthTest fills the array that getGraph reads.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.tm.util.LOG;
import com.tm.view.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ViewSignalStrengthGraph {

	private static String TAG = "RO.Monitor.ViewSignalStrengthGraph";

	private static XYSeries data;
	private static XYSeries grid_top;
	private static XYSeries grid_right;

	static int nmax;
	static int nmin;
	static int ncurrent;

	private static XYMultipleSeriesDataset dataset;
	private static XYMultipleSeriesRenderer renderer;

	private static SimpleSeriesRenderer ssr;
	private static XYSeriesRenderer xysr;
	private static String[] types;
	private static Context context;

	static double nxscalemax;
	static double nxscalemin;
	static double nyscalemax;
	static double nyscalemin;
	static int[] handovers;
	static int[] CIDs;

	static int nylabeloffset;
	static int nxlabeloffset;

	public static GraphicalView getGraph(Context _context, int[] stats) {

		context = _context;

		// The x range leaves half a bar of room around indices 0 to 50, and the y range 0..80 fits
		// bar heights for readings from 40 to 120.
		nxscalemax = 50.5d;
		nxscalemin = -0.5d;
		nyscalemax = 80d;
		nyscalemin = 0d;
		nylabeloffset = 8;
		nxlabeloffset = 15;

		handovers = new int[50];
		CIDs = new int[50];
		renderer = new XYMultipleSeriesRenderer();
		getData(stats);
		defineGrid();
		dataset = getDataSets();
		configureRenderer();
		addYLabels();
		addSeriesRenderer();
		return ChartFactory.getCombinedXYChartView(context, dataset, renderer,
				types);
	}

	private static void addYLabels() {

		renderer.setLabelsTextSize(context.getResources()
				.getDimensionPixelSize(R.dimen.ROcfg_appView_total_textSize));
		renderer.setYLabelsAlign(Paint.Align.LEFT);


		// Captions sit at fixed heights 70, 16, 8 and 0; each value label goes 0.01 higher, so it
		// gets its own y position next to its caption.
		renderer.addYTextLabel(nyscalemax - 10d, " RSSI [dBm]");
		renderer.addYTextLabel(nyscalemin + nylabeloffset * 2, " cur:");
		renderer.addYTextLabel(nyscalemin + nylabeloffset, " max:");
		renderer.addYTextLabel(nyscalemin, " min:");

		// A current entry above 120 is not a reading, so Handover is shown instead, padded 5
		// wider.
		if (ncurrent > 120)
			renderer.addYTextLabel(nyscalemin + nylabeloffset * 2 + 0.01,
					stringformatter(" Handover", nxlabeloffset + 5));
		else
			renderer.addYTextLabel(nyscalemin + nylabeloffset * 2 + 0.01,
					stringformatter("-" + ncurrent, nxlabeloffset));

		// The max caption shows -nmin and the min caption shows -nmax because the minus sign flips
		// the order: the smallest stored magnitude is the strongest reading.
		renderer.addYTextLabel(nyscalemin + nylabeloffset + 0.01,
				stringformatter("-" + nmin, nxlabeloffset));
		renderer.addYTextLabel(nyscalemin + 0.01,
				stringformatter("-" + nmax, nxlabeloffset));

	}

	/**
	 * Left-pads with spaces until the length exceeds nOffset, so values line up right-aligned
	 * after the left-aligned captions; with offset 15, -85 becomes 16 characters, and longer
	 * strings come back unchanged.
	 */
	private static String stringformatter(String strToFormat, int nOffset) {

		String strFormatted = "";

		strToFormat = "" + strToFormat;

		while (strToFormat.length() <= nOffset)
			strToFormat = " " + strToFormat;

		strFormatted = strToFormat;

		return strFormatted;
	}

	private static void addSeriesRenderer() {
		// Renderer indices must follow the order in which getDataSets added the series, so these
		// null checks keep that order; types is sized from the dataset, which must already exist.
		types = new String[dataset.getSeriesCount()];
		int i = 0;

		if (grid_top != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}

		if (grid_right != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}

		if (data != null) {
			ssr = new SimpleSeriesRenderer();
			ssr.setColor(Color.parseColor("#708090"));
			ssr.setGradientEnabled(true);
			// The gradient runs from red at height 0 to green at height 40, that is, from a
			// reading of 120 to one of 80.
			ssr.setGradientStart(nyscalemin, Color.parseColor("#f50b02"));
			ssr.setGradientStop(40d, Color.parseColor("#0cf514"));
			types[i] = "Bar";
			renderer.addSeriesRenderer(i, ssr);
			i++;
		}
	}

	public static void configureRenderer() {
		renderer.setXAxisMin(nxscalemin);
		renderer.setXAxisMax(nxscalemax);
		renderer.setYAxisMin(nyscalemin);
		renderer.setYAxisMax(nyscalemax);
		renderer.setAxesColor(Color.GRAY);
		renderer.setLabelsColor(Color.parseColor("#525252"));
		renderer.setYLabelsColor(0, Color.parseColor("#d9d9d9"));
		renderer.setXLabelsColor(Color.parseColor("#525252"));
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setClickEnabled(true);
		// achartengine takes margins in the order top, left, bottom, right.
		int[] test = { 0, 20, 0, 25 };
		renderer.setMargins(test);
		renderer.setMarginsColor(Color.BLACK);

		renderer.setShowGrid(false);
		renderer.setShowLegend(false);
		// Automatic labels are off, so only the custom text labels from addYLabels appear.
		renderer.setXLabels(0);
		renderer.setYLabels(0);

		renderer.setShowAxes(true);
		renderer.setBarSpacing(0);
		renderer.setZoomButtonsVisible(false);
		renderer.setShowCustomTextGrid(false);
	}

	private static XYMultipleSeriesDataset getDataSets() {

		dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(grid_top);
		dataset.addSeries(grid_right);
		if (data != null)
			dataset.addSeries(data);
		return dataset;
	}

	private static void getData(int[] stats) {

		try {
			// Each call starts a fresh series: values above 120 leave a gap, 0 stays a zero-height
			// bar, and any other reading becomes 120 minus it, so 85 draws 35 high.
			data = new XYSeries("SignalStrength");

			for (int i = 0; i < stats.length; i++) {

				if (stats[i] > 120)
					continue;
				else if (stats[i] == 0)
					data.add(i, 0d);
				else
					data.add(i, 120 - stats[i]);


			}
			ncurrent = getCurrentValue(stats);
			nmax = getMaxValue(stats);
			nmin = getMinValue(stats);
		} catch (Exception e) {
			// Any failure, such as a null or empty array, is only logged, and ncurrent, nmax and
			// nmin then keep the previous call's values.
			LOG.stackTrace(TAG, e);
		}
	}


	/**
	 * Assumes entries are packed from index 0: it counts the non-zero entries k and returns entry
	 * k-1, so [80, 85, 0] gives 85; with no non-zero entry it returns stats[0].
	 */
	private static int getCurrentValue(int[] stats) {

		int k = 0;

		for (int i = 0; i < stats.length; i++) {

			if (stats[i] != 0)
				k++;
		}

		if (k == 0)
			return stats[0];
		else
			return stats[k - 1];

	}

	/**
	 * Returns the largest entry under 120 among the first k slots, k being the count of non-zero
	 * entries; rescanning as k grows ends with the same result as one final scan, and 0 is
	 * returned when no entry qualifies.
	 */
	private static int getMaxValue(int[] stats) {

		int min = 0;
		int k = 0;

		for (int i = 0; i < stats.length; i++) {

			if (stats[i] != 0)
				k++;
			for (int j = 0; j < k; j++) {
				if (stats[j] < 120)
					min = Math.max(min, stats[j]);
			}
		}

		return min;
	}

	/**
	 * Mirrors getMaxValue but takes the smallest entry under 120, and returns 150 when no entry
	 * qualifies.
	 */
	private static int getMinValue(int[] stats) {

		int min = 150;
		int k = 0;

		for (int i = 0; i < stats.length; i++) {

			if (stats[i] != 0)
				k++;
			for (int j = 0; j < k; j++) {
				if (stats[j] < 120)
					min = Math.min(min, stats[j]);
			}
		}

		return min;
	}

	private static void defineGrid() {

		grid_top = new XYSeries("top");
		grid_right = new XYSeries("right");
		// Frame lines sit at 99% of the y maximum; the right edge rises from the axis to that
		// height, with its top point shifted 0.0001 to the left.
		grid_top.add(-0.5d, nyscalemax * 0.99d);
		grid_top.add(nxscalemax, nyscalemax * 0.99d);
		grid_right.add(nxscalemax, 0d);
		grid_right.add(nxscalemax - 0.0001d, nyscalemax * 0.99d);
	}

	/**
	 * Changes stats in place and returns the same array, which needs at least three slots.
	 */
	public static int[] generateDataForSignalStrengthTest(int[] stats,
			int nSignalStrength, boolean bIsHandover, int nCurrentCID) {

		// A 0 in slot 0 means an empty buffer; otherwise k counts the non-zero slots and is the
		// next free index, and a stored cell ID counts too.
		int k = 0;
		if (stats[0] != 0) {
			for (int i = 0; i < stats.length; i++) {
				if (stats[i] != 0)
					k++;
			}

			// Room remains while k is below length-1, which keeps the last slot zero: with length
			// 5, [80, 85, 0, 0, 0], reading 90 and a handover to cell 300 gives [80, 85, 90, 300,
			// 0].
			if (k < stats.length - 1) {
				stats[k] = nSignalStrength;
				if (bIsHandover)
					stats[k + 1] = nCurrentCID;
			} else {

				// Once full, entries shift left by one and the new value goes to the
				// second-to-last slot, and the last slot is cleared; on a handover they
				// shift once more and the value is followed by the cell ID.
				for (int i = 1; i < stats.length; i++)
					stats[i - 1] = stats[i];
				// Example without a handover: with length 4, [70, 75, 80, 0] and reading 85, the
				// shift gives [75, 80, 0, 0] and the write gives [75, 80, 85, 0].
				stats[stats.length - 1] = 0;

				if (bIsHandover) {
					for (int i = 1; i < stats.length; i++)
						stats[i - 1] = stats[i];
					stats[stats.length - 3] = nSignalStrength;
					stats[stats.length - 2] = nCurrentCID;
				}

				else
					stats[stats.length - 2] = nSignalStrength;
			}
		} else {

			// An empty buffer starts at slot 0, with the cell ID in slot 1 on a handover.
			stats[0] = nSignalStrength;

			if (bIsHandover)
				stats[1] = nCurrentCID;
		}

		// Logs the whole buffer as one space-separated line.
		String strOut = "";
		for (int i = 0; i < stats.length; i++) {

			strOut = strOut + " " + stats[i];
		}

		LOG.dd(TAG, strOut);

		return stats;
	}

}
