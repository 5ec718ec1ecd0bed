/*
 * Draws a one-row gauge for a speed test result: a bar from the left edge to the measured value's
 * position on a 0..1 axis, a slate marker at the average's position and gray frame lines, with the
 * bar colored green, yellow or red by how the measurement compares with the average. The upload,
 * download and ping entry points differ only in nSeries (0, 1, 2). That value selects the matching
 * Series_ entry of the map built by generateDataForTMTrafficLight, and chooses between logarithmic
 * throughput scaling and reversed linear delay scaling from ROSTLogScale. All state is static and
 * shared, so getChart's step order matters, and the public strings hold only the last chart built.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.tm.util.LOG;

import java.util.Hashtable;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ViewSpeedTestSummaryGraph
{

	private static XYSeries measure;
	private static XYSeries average;
	private static XYSeries grid_top;
	private static XYSeries grid_right;

	/**
	 * After scaling, naveragevalue and nmeasurevalue hold 0..1 axis positions; the display fields
	 * keep the raw numbers for text and for throughput coloring.
	 */
	private static float naveragevalue = 0;
	private static float nmeasurevalue = 0;

	private static float naveragevaluedisplay = 0;
	private static float nmeasurevaluedisplay = 0;

	private static long nxscalemax;
	private static long nxscalemin;
	private static long nyscalemax;

	private static int nSeries;

	/**
	 * Set on each chart build; this class does not draw these strings itself.
	 */
	public static String strColor;
	public static String strMeasure;
	public static String strlabelleft;

	public static String strlabelright;

	private static String strOthers;

	private static XYMultipleSeriesDataset dataset;
	private static XYMultipleSeriesRenderer renderer;

	private static SimpleSeriesRenderer ssr;
	private static XYSeriesRenderer xysr;
	private static String[] types;
	private static float _fTextSize;

	public static View getdownloadview(Context context,
		Hashtable<String, Hashtable<String, Object>> stats, float fTextSize)
	{
		nSeries = 1;
		_fTextSize = fTextSize;
		translateStrings(context);
		return getChart(context, stats);
	}

	public static View getuploadview(Context context,
		Hashtable<String, Hashtable<String, Object>> stats, float fTextSize)
	{
		nSeries = 0;
		_fTextSize = fTextSize;
		translateStrings(context);
		return getChart(context, stats);
	}
	
	public static View getpingview(Context context,
		Hashtable<String, Hashtable<String, Object>> stats, float fTextSize)
	{
		nSeries = 2;
		_fTextSize = fTextSize;
		translateStrings(context);
		return getChart(context, stats);
	}

	private static View getChart(Context context,
		Hashtable<String, Hashtable<String, Object>> stats)
	{

		// Needs a Series_ entry with name, measure and average, the last two stored as Integer; a
		// missing entry or another type throws here.
		measure = new XYSeries((String) stats.get("Series_" + nSeries).get("name") + "_measure");
		nmeasurevalue = (Integer) stats.get("Series_" + nSeries).get("measure");
		nmeasurevaluedisplay = nmeasurevalue;
		naveragevalue = (Integer) stats.get("Series_" + nSeries).get("average");
		naveragevaluedisplay = naveragevalue;

		nyscalemax = 1;
		nxscalemin = 0;
		nxscalemax = 1;
		// The bar is a line at y 1 from x 0 to the measured position, filled below; its end point
		// is added only after scaling, because scaling replaces nmeasurevalue with that position.
		measure.add(0, 1);
		calculateValuesForLogarithmicScaling();
		measure.add(nmeasurevalue, 1);
		strMeasure = getmeasurevalue();
		defineGrid();
		dataset = getDataSets();

		renderer = new XYMultipleSeriesRenderer();

		configureRenderer();
		strColor = getColor();
		addSeriesRenderer(strColor);
		return ChartFactory.getCombinedXYChartView(context, dataset, renderer,
			types);
	}

	private static void calculateValuesForLogarithmicScaling()
	{

		double xmin;
		double xmax;

		double fPosOthers;
		double fPosUser;

		LOG.dd("SpeedTestmeasure / 1KBit/s:", "" +nmeasurevalue);
		LOG.dd("SpeedTestaverage / 1KBit/s:", "" +naveragevalue);
		
		
		ROSTLogScale logHelper = new ROSTLogScale();

		// Bounds pad the smaller value 10% down and the larger 10% up before being rounded
		// outward.
		xmin = Math.min(naveragevalue, nmeasurevalue) * 0.9d;
		xmax = Math.max(naveragevalue, nmeasurevalue) * 1.1d;

		// Delay uses a 20% pad and a floor of 0, then swaps the bounds so lower delays land
		// further right: measure 40 and average 60 give 72, rounded up to 100, so the positions
		// are 1 - v/100, that is 0.6 and 0.4, with 100 ms labeled left and 0 ms right.
		if (nSeries == 2)
		{
			xmax = Math.max(naveragevalue, nmeasurevalue) * 1.2d;
			xmin = logHelper.roDelayFloor(xmin);
			xmax = logHelper.roDelayCeil(xmax);
			double fTemp = xmax;
			xmax = xmin;
			xmin = fTemp;
			fPosOthers = logHelper.roLinValue2LinScale(naveragevalue, xmin,
				xmax);
			fPosUser = logHelper.roLinValue2LinScale(nmeasurevalue, xmin,
				xmax);
		}
		else
		{
			// Example: measure 3000 and average 7000 give 2700 and 7700, rounded to 1000 and
			// 10000, so the measure sits at log position 0.48 and the average at 0.85, labeled 1
			// MBit/s and 10 MBit/s.
			xmin = logHelper.roThroughputFloor(xmin);
			xmax = logHelper.roThroughputCeil(xmax);

			fPosOthers = logHelper.roLinValue2LogScale(naveragevalue, xmin,
				xmax);

			fPosUser = logHelper.roLinValue2LogScale(nmeasurevalue, xmin,
				xmax);
		}
		// Clamping also turns the -1 that the scale methods return for unusable bounds or a zero
		// value into 0.
		fPosOthers = Math.max(0d, Math.min(1d, fPosOthers));
		fPosUser = Math.max(0d, Math.min(1d, fPosUser));

		// From here the two fields are positions, not measurements, and getColor's ping branch and
		// configureRenderer use them as such.
		nmeasurevalue = (float) fPosUser;
		naveragevalue = (float) fPosOthers;
		strlabelleft = getlabelvalue(xmin);
		strlabelright = getlabelvalue(xmax);

		// The marker's second argument is its top y, 1, which matches the y axis maximum.
		average = getMarker("Marker", (long) 1, (double) naveragevalue);

		LOG.dd("nmeasurevalue", "" +nmeasurevalue);
		LOG.dd("naveragevalue", "" +naveragevalue);
	}

	private static void translateStrings(Context context)
	{
		strOthers = "\u00d8";
	}

	/**
	 * Throughput under 1000 shows the float as it is, such as 850.0 KBit/s; from 1000 up it is
	 * divided and rounded to two places, so 3456 gives 3.46 MBit/s.
	 */
	private static String getmeasurevalue()
	{
		if (nSeries == 2)
		{
			return ((int) nmeasurevaluedisplay + " ms");
		}
		else if (nmeasurevaluedisplay < 1000)
		{
			return nmeasurevaluedisplay + " KBit/s";
		}
		else if (nmeasurevaluedisplay >= 1000)
		{
			return roundScale2((nmeasurevaluedisplay / 1000)) + " MBit/s";
		}
		return null;
	}

	/**
	 * Axis labels truncate to whole numbers, so 10000 becomes 10 MBit/s and 2500 becomes 2 MBit/s.
	 */
	private static String getlabelvalue(double value)
	{
		if (nSeries == 2)
		{
			return (int) value + " ms";
		}
		else if (value < 1000)
		{
			return (int) value + " KBit/s";
		}
		else if (value >= 1000)
		{
			return (int) roundScale2((value / 1000)) + " MBit/s";
		}
		return null;
	}

	private static long getxmaxscaling()
	{
		if (nSeries == 2)
		{
			return ((long) ((nmeasurevalue + naveragevalue) * 1.2d));
		}
		else
		{
			return nxscalemax;
		}

	}

	/**
	 * Ping compares the scaled positions, where larger is better: an average position at least 1.4
	 * times the measured one is red, any higher average is yellow, and anything else is green, so
	 * 0.6 against 0.4 is green. Throughput compares raw values: green from 80% of the average,
	 * yellow from 40%, red below that; 3000 against 7000 is yellow because 3000 lies between 2800
	 * and 5600.
	 */
	private static String getColor()
	{
		if (nSeries == 2)
		{
			if (naveragevalue >= nmeasurevalue * 1.4d)
			{
				return "#f50b02";
			}
			else if (naveragevalue > nmeasurevalue
				&& naveragevalue <= nmeasurevalue * 1.4d)
			{
				return "#e6f50f";
			}
			else if (naveragevalue <= nmeasurevalue)
			{
				return "#0cf514";
			}

		}
		else
		{
			if (nmeasurevaluedisplay >= naveragevaluedisplay * 0.8d)
			{
				return "#0cf514";
			}
			else if (nmeasurevaluedisplay < naveragevaluedisplay * 0.8d
				&& nmeasurevaluedisplay >= naveragevaluedisplay * 0.4d)
			{
				return "#e6f50f";
			}
			else if (nmeasurevaluedisplay < naveragevaluedisplay * 0.4d)
			{
				return "#f50b02";
			}
		}
		return null;
	}

	public static void configureRenderer()
	{
		// Both axes run 0..1 because getChart sets the scale maxima to 1, matching the positions;
		// automatic labels are off, so the only x label is strOthers at the average position.
		renderer.setXAxisMin(nxscalemin);
		renderer.setXAxisMax(nxscalemax);
		renderer.setYAxisMin(0d);
		renderer.setYAxisMax(nyscalemax);
		renderer.setAxesColor(Color.GRAY);
		renderer.setLabelsColor(Color.GRAY);
		renderer.setYLabelsColor(0, Color.GRAY);
		renderer.setXLabelsColor(Color.GRAY);
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setClickEnabled(true);
		int[] test = { 0, 20, 0, 20 };
		renderer.setMargins(test);
		renderer.setMarginsColor(Color.BLACK);
		renderer.setShowGrid(false);
		renderer.setShowLegend(false);
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		renderer.setShowAxes(true);
		renderer.setZoomButtonsVisible(false);
		renderer.setShowCustomTextGrid(false);
		renderer.addXTextLabel(naveragevalue, strOthers);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setLabelsTextSize(_fTextSize);
	}

	private static XYMultipleSeriesDataset getDataSets()
	{

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		dataset.addSeries(grid_top);
		dataset.addSeries(grid_right);
		if (measure != null)
			dataset.addSeries(measure);
		if (average != null)
			dataset.addSeries(average);
		return dataset;
	}

	private static void addSeriesRenderer(String strColor)
	{
		// Renderer indices follow the order in which getDataSets added the series, so these null
		// checks must keep the same order.
		types = new String[dataset.getSeriesCount()];
		int i = 0;

		if (grid_top != null)
		{
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}

		if (grid_right != null)
		{
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}

		if (measure != null)
		{
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.parseColor(strColor));
			// Filling below the line turns the measurement line into a solid bar down to the x
			// axis.
			xysr.setFillBelowLine(true);
			xysr.setFillBelowLineColor(Color.parseColor(strColor));
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}

		if (average != null)
		{
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.parseColor("#708090"));
			xysr.setLineWidth(4);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
	}

	private static XYSeries getMarker(String markername, long nxscalemax,
		double nEstimatedValue2)
	{
		// Draws a vertical line at x nEstimatedValue2 from y 0 up to the top passed in the
		// parameter named nxscalemax, which hides the field; the top point sits 0.001 to the left.
		XYSeries mrkr = new XYSeries(markername);
		mrkr.add(nEstimatedValue2, 0);
		mrkr.add(nEstimatedValue2 - 0.001d, nxscalemax);
		return mrkr;
	}

	private static void defineGrid()
	{
		// Computed from nyscalemax and nxscalemax, so getChart must set those before calling this.
		grid_top = new XYSeries("top");
		grid_right = new XYSeries("right");
		grid_top.add(0d, nyscalemax * 0.99d);
		grid_top.add(nxscalemax, nyscalemax * 0.99d);
		grid_right.add(nxscalemax, 0d);
		grid_right.add(nxscalemax - 0.0001d, nyscalemax * 0.99d);
	}

	public static Hashtable<String, Hashtable<String, Object>> generateDataForTMTrafficLight(
		int nUplinkMeasure, int nUplinkAverage, int nDownlinkMeasure,
		int nDownlinkAverage, int nPingMeasure, int nPingAverage)
	{
		// Values are autoboxed to Integer, which getChart casts back; the keys Series_0 to
		// Series_2 match the nSeries values of the upload, download and ping entry points.
		Hashtable<String, Hashtable<String, Object>> stats = new Hashtable<String, Hashtable<String, Object>>();

		LOG.dd("ulmeas", "" +nUplinkMeasure);
		LOG.dd("ulav", "" +nUplinkAverage);
		LOG.dd("dlmeas", "" +nDownlinkMeasure);
		LOG.dd("dlav", "" +nDownlinkAverage);
		LOG.dd("pmeas", "" +nPingMeasure);
		LOG.dd("pav", "" +nPingAverage);

		Hashtable<String, Object> parms = new Hashtable<String, Object>();
		parms.put("name", "Uplink");
		parms.put("average", nUplinkAverage);
		parms.put("measure", nUplinkMeasure);
		stats.put("Series_0", parms);
		parms = new Hashtable<String, Object>();
		parms.put("name", "Downlink");
		parms.put("average", nDownlinkAverage);
		parms.put("measure", nDownlinkMeasure);
		stats.put("Series_1", parms);
		parms = new Hashtable<String, Object>();
		parms.put("name", "Ping");
		parms.put("average", nPingAverage);
		parms.put("measure", nPingMeasure);
		stats.put("Series_2", parms);

		return stats;

	}

	public static double roundScale2(double d)
	{
		// Math.rint on the value times 100 rounds to two decimals, with halves going to even:
		// 3.456 gives 3.46 and 0.125 gives 0.12.
		return Math.rint(100 * d) / 100;
	}
}
