/*
 * Draws a combined AChartEngine chart of cumulative wifi and mobile traffic for a day, a
 * month-long period or a week, and fills public summary strings as it goes. getGraph stores its
 * arguments in static fields. getData then reads the "Series_0" (mobile) and "Series_1" (wifi)
 * value arrays, converts bytes to MB, sets the x range through scaleXAxis and projects an
 * end-of-period mobile estimate through calculateMobilTrendline. The wifi/mobile choices then null
 * out series, the grid is sized from the resulting y maximum, and the dataset, renderer settings,
 * labels and per-series renderers are built in that order, because each step reads fields that
 * earlier steps set. All state is static, so each call overwrites the values left by the previous
 * graph.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.tm.util.LOG;
import com.tm.view.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Builds the AChartEngine summary graph for wifi and mobile traffic.
 */
public class ViewSummaryGraph {

	/**
	 * These three values match the nscaling tests used throughout the class: 0 gives the hourly
	 * day view, 1 the month view and 2 the week view.
	 */
	public static int DAY = 0;
	public static int MONTH = 1;
	public static int WEEK = 2;
	/**
	 * Named values for the _wifi and _mobile arguments of getGraph.
	 */
	public static boolean WIFIENABLED = true;
	public static boolean MOBILEENABLED = true;
	public static boolean WIFIDISABLED = false;
	public static boolean MOBILEDISABLED = false;

	private static boolean wifi;
	private static boolean mobile;

	/**
	 * The frame lines built by defineGrid; they are always the first two series in the dataset.
	 */
	private static XYSeries grid_top;
	private static XYSeries grid_right;
	private static XYSeries data1;
	private static XYSeries data2;
	private static XYSeries data3;
	private static XYSeries mrkr1;
	private static XYSeries mrkr2;
	private static XYSeries mrkr3;

	private static Context context;

	private static XYMultipleSeriesRenderer renderer;
	private static SimpleSeriesRenderer ssr;
	private static XYSeriesRenderer xysr;

	private static XYMultipleSeriesDataset dataset;

	private static String[] types;

	/**
	 * The x bounds are epoch milliseconds. The y bounds are in MB, because every traffic value
	 * passes through castByte2MByte.
	 */
	private static int nscaling;
	private static long nxscalemin;
	private static long nxscalemax;
	private static double nyscalemax;
	private static double nyscalemaxmobile;

	public static String strLabelBegin = null;
	public static String strLabelEnd = null;
	/**
	 * These are also the x positions that addXLabels uses for strLabelBegin and strLabelEnd.
	 */
	private static long nbegin;
	private static long nend;

	/**
	 * nEstimatedValue is the trendline's last projected point in MB. nEstimatedValueNew is that
	 * value after getNewEstimatedValue, and it is used for marker 3 and for y scaling.
	 */
	private static double nEstimatedValue = 0.00;
	private static double nEstimatedValueNew = 0.00;
	private static String strEstimatedString = null;
	private static String strEstimatedStringSubstring;
	public static String strSwipe;
	/**
	 * The last cumulative wifi value in MB, which is the wifi total for the period.
	 */
	private static double ymaxwifiday;
	private static float markerpoint;
	/**
	 * The mobile data limit in bytes, or 0 when stats has none.
	 */
	private static long ldatalimit;
	/**
	 * Changed by enableSeriesAccordingToChoices. Because it is static, the colour persists into
	 * later graphs until that method changes it again.
	 */
	private static String strlabelcolor = "#db8d14";
	private static boolean enablemrkr3 = true;

	/**
	 * Output strings that getSummary fills during getGraph; callers can read them after the graph
	 * has been built.
	 */
	public static String sumMobiltraffic;
	public static String usedMobiltraffic;
	public static String estimatedMobiltraffic;
	public static String sumWifitraffic;
	public static String wifiToday;
	public static String mobileToday;

	private static double newappoffset;

	private static final String TAG = "RO.Monitor.ViewSummaryGraph";

	/**
	 * Set booleans to enable and disable graph curves. A nonzero markerpoint
	 * draws the markers at that value instead of the computed ones.
	 */
	public static GraphicalView getGraph(Context _context,
			Hashtable<String, Hashtable<String, Object>> stats, int _nscaling,
			boolean _wifi, boolean _mobile, float _markerpoint) {

		// The arguments must be stored first, because every helper below reads them from the
		// static fields rather than from parameters.
		nscaling = _nscaling;
		wifi = _wifi;
		mobile = _mobile;
		markerpoint = _markerpoint;
		context = _context;
		enablemrkr3 = true;
		mrkr3 = null;

		translateStrings();

		getData(stats);
		// With markerpoint 0 the markers show the computed estimate and wifi total. Otherwise
		// markers 1 and 2 sit at the caller's value, while marker 3 still uses the computed
		// estimate.
		if (markerpoint == 0) {
			mrkr1 = getMarker("estimate", nxscalemax, nEstimatedValue);
			mrkr2 = getMarker("wifisum", nxscalemax, ymaxwifiday);
			if (enablemrkr3) {
				mrkr3 = getMarker("estimate update", nxscalemax,
						nEstimatedValueNew);
			}
		} else {
			mrkr1 = getMarker("estimate", nxscalemax, markerpoint);
			mrkr2 = getMarker("wifisum", nxscalemax, markerpoint);
			if (enablemrkr3) {
				mrkr3 = getMarker("estimate update", nxscalemax,
						nEstimatedValueNew);
			}
		}
		// Must run after the markers are built, since it nulls some of them, and before
		// defineGrid, because it can replace nyscalemax.
		enableSeriesAccordingToChoices();
		defineGrid();
		dataset = getDataSets();
		renderer = new XYMultipleSeriesRenderer();
		configureRenderer();
		// addSeriesRenderer runs after getDataSets, because it sizes types from the dataset's
		// series count and must see the same nulled series in the same order.
		addYLabels();
		addSeriesRenderer();
		GraphicalView graphicalView = ChartFactory.getCombinedXYChartView(
				context, dataset, renderer, types);

		return graphicalView;
	}

	private static void enableSeriesAccordingToChoices() {
		// Wifi only keeps just mrkr2 and data1. Mobile only and both keep mrkr1 and drop mrkr2.
		// When both flags are false, no branch matches and every series stays.
		if (wifi == true && mobile == false) {
			mrkr1 = null;
			mrkr3 = null;
			data2 = null;
			data3 = null;

			// The 1.5 factor leaves headroom above the tallest value. For example, a 200 MB wifi
			// total gives a y axis top of 300 MB.
			nyscalemax = ymaxwifiday * 1.5;
			strlabelcolor = "#708090";
		}
		if (wifi == false && mobile == true) {
			mrkr2 = null;
			data1 = null;

			nyscalemax = nEstimatedValueNew * 1.5;
			strlabelcolor = "#db8d14";
		}
		if (wifi == true && mobile == true) {
			mrkr2 = null;
			strlabelcolor = "#db8d14";
		}
	}

	private static void translateStrings() {
		strEstimatedStringSubstring = context
				.getString(R.string.evnedex_gui_statstmsummary_estimated);
		// Only the month and week views get a swipe hint. For day scaling strSwipe keeps whatever
		// value it held before.
		if (nscaling == 1) {
			strSwipe = stringformatter(
					context.getString(R.string.evnedex_gui_statstmsummary_swipetoweekview)
							+ " " + "\u2192", 60);
		}
		if (nscaling == 2) {
			strSwipe = stringformatter(
					"\u2190 "
							+ context
									.getString(R.string.evnedex_gui_statstmsummary_swipetomonthview),
					60);
		}
	}

	/**
	 * Left-pads with spaces until the length exceeds nOffset, so the result has at least nOffset +
	 * 1 characters. For example, a 20-character hint with offset 60 gets 41 spaces and becomes 61
	 * characters long. Longer strings are returned unchanged.
	 */
	private static String stringformatter(String strToFormat, int nOffset) {
		String strFormatted = "";
		strFormatted = strFormatted + strToFormat;
		while (strFormatted.length() <= nOffset) {
			strFormatted = " " + strFormatted;
		}

		return strFormatted;
	}

	@SuppressWarnings("unchecked")
	private static void getData(
			Hashtable<String, Hashtable<String, Object>> stats) {
		try {
			data1 = new XYSeries("Wifi Traffic");
			data2 = new XYSeries("Mobile Traffic");
			data3 = new XYSeries("Trendline");
			// A missing "datalimit" entry or a missing "Series_0" table throws here, and the limit
			// then falls back to 0, which makes getSummary leave the percentage strings empty.
			try {
				ldatalimit = (Long) stats.get("Series_0").get("datalimit");
			} catch (Exception e) {
				ldatalimit = 0;

			}

			// Each row is {time in ms, cumulative bytes}. Both arrays are indexed by the same j,
			// so they must have the same length; any exception skips the rest of this method and
			// is only logged.
			long[][] arraywifiday = (long[][]) stats.get("Series_1").get(
					"values");
			long[][] arraymobilday = (long[][]) stats.get("Series_0").get(
					"values");

			if (wifi == true && mobile == false) {
				for (int j = 0; j < arraywifiday.length; j++) {
					data1.add(arraywifiday[j][0],
							castByte2MByte(arraywifiday[j][1]));
					data2.add(arraymobilday[j][0],
							castByte2MByte(arraymobilday[j][1]));
				}
			} else {
				// Here data1 stacks wifi plus mobile. The mobile bars or line are drawn after it,
				// so they cover its lower part, and the visible top of data1 shows the combined
				// total.
				for (int j = 0; j < arraywifiday.length; j++) {
					data1.add(arraywifiday[j][0], castByte2MByte(arraywifiday[j][1] + arraymobilday[j][1]));
					data2.add(arraymobilday[j][0], castByte2MByte(arraymobilday[j][1]));
				}
			}

			ymaxwifiday = castByte2MByte(arraywifiday[arraywifiday.length - 1][1] );
			double ymaxmobilday = castByte2MByte(arraymobilday[arraymobilday.length - 1][1]);

			scaleXAxis(arraymobilday);
			calculateMobilTrendline(arraymobilday);

			nxscalemax = nend;
			nxscalemin = nbegin;
			// A default scale for both curves together. enableSeriesAccordingToChoices replaces it
			// for the single-curve modes.
			nyscalemax = (nEstimatedValueNew + ymaxwifiday) * 1.5;

			getSummary(arraywifiday, arraymobilday, ymaxmobilday);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}

	private static void getSummary(long[][] arraywifiday,
			long[][] arraymobilday, double ymaxmobilday) {
		sumMobiltraffic = "" + labelFormatter(ymaxmobilday);

		if (ldatalimit != 0) {
			// The limit is divided in integer arithmetic, so it is truncated to whole MB. For
			// example, a limit of 524288000 bytes gives 500 MB, and 125 MB used gives "25 %".
			long lusedMobiltraffic = (long) (100 * ymaxmobilday / (ldatalimit / (1024 * 1024)));
			long lestimatedMobiltraffic = (long) (100 * nEstimatedValue / (ldatalimit / (1024 * 1024)));
			if (lusedMobiltraffic < 100) {
				usedMobiltraffic = lusedMobiltraffic + " %";
			} else {
				// At 100 % or more the percentage is replaced by a limit message. In the day view
				// usedMobiltraffic is not assigned here.
				if (nscaling == 1) {
					usedMobiltraffic = context
							.getString(R.string.evnedex_traffic_ticker_monthlylimit);
				}
				if (nscaling == 2) {
					usedMobiltraffic = context
							.getString(R.string.evnedex_traffic_ticker_weeklylimit);
				}

			}
			if (lestimatedMobiltraffic < 100) {
				estimatedMobiltraffic = lestimatedMobiltraffic + " %";
			} else {
				estimatedMobiltraffic = ">100 %";
			}
		} else {
			usedMobiltraffic = "";
			estimatedMobiltraffic = "";
		}
		sumWifitraffic = "" + labelFormatter(ymaxwifiday);

		// Values are cumulative, so today's amount is the difference between the last two rows. A
		// single row counts as today's total.
		if (arraywifiday.length == 1) {
			wifiToday = labelFormatter(castByte2MByte(arraywifiday[arraywifiday.length - 1][1]));
		} else {
			wifiToday = labelFormatter(castByte2MByte(arraywifiday[arraywifiday.length - 1][1] - arraywifiday[arraywifiday.length - 2][1]));
		}
		if (arraymobilday.length == 1) {
			mobileToday = labelFormatter(castByte2MByte(arraymobilday[arraymobilday.length - 1][1]));
		} else {
			mobileToday = labelFormatter(castByte2MByte(arraymobilday[arraymobilday.length - 1][1] - arraymobilday[arraymobilday.length - 2][1]));
		}

	}

	private static void scaleXAxis(long[][] arraymobilday) {

		Date startDay = new Date();
		Date endDay = new Date();

		// Day view: today from 00:00:00 to 23:59:59. The minutes are not zero-padded, so the
		// labels read "0:0" and "23:59".
		if (nscaling == 0) {
			startDay.setHours(0);
			startDay.setMinutes(0);
			startDay.setSeconds(0);

			endDay.setHours(23);
			endDay.setMinutes(59);
			endDay.setSeconds(59);

			strLabelBegin = startDay.getHours() + ":" + startDay.getMinutes();
			strLabelEnd = endDay.getHours() + ":" + endDay.getMinutes();

			nbegin = startDay.getTime();
			nend = endDay.getTime();
		}

		if (nscaling == 1) {

			String[] month = {
					context.getString(R.string.evnedex_gui_statstmsummary_short_january),
					context.getString(R.string.evnedex_gui_statstmsummary_short_february),
					context.getString(R.string.evnedex_gui_statstmsummary_short_march),
					context.getString(R.string.evnedex_gui_statstmsummary_short_april),
					context.getString(R.string.evnedex_gui_statstmsummary_short_may),
					context.getString(R.string.evnedex_gui_statstmsummary_short_june),
					context.getString(R.string.evnedex_gui_statstmsummary_short_july),
					context.getString(R.string.evnedex_gui_statstmsummary_short_august),
					context.getString(R.string.evnedex_gui_statstmsummary_short_september),
					context.getString(R.string.evnedex_gui_statstmsummary_short_october),
					context.getString(R.string.evnedex_gui_statstmsummary_short_november),
					context.getString(R.string.evnedex_gui_statstmsummary_short_december) };

			startDay.setTime(arraymobilday[0][0]);
			int nmonthstart = startDay.getMonth();
			// Setting day 1 before changing the month keeps, for example, Jan 31 from rolling into
			// March when the month becomes February. Month 12 rolls into January of the next year.
			endDay.setDate(1);
			endDay.setYear(startDay.getYear());
			endDay.setMonth(nmonthstart + 1);
			// The end is the day before the same date next month; it keeps the time of
			// day of now. A start on the 1st gives setDate(0), which rolls back to the last day of
			// the start month. Because that day is larger than 1, the month is reset to the start
			// month: Mar 1 gives Mar 31. Mar 15 gives Apr 14.
			endDay.setDate(startDay.getDate() - 1);
			if (endDay.getDate() > startDay.getDate()) {
				endDay.setMonth(nmonthstart);
			}

			int nmonthend = endDay.getMonth();

			strLabelBegin = month[nmonthstart] + " " + (startDay.getDate());
			strLabelEnd = month[nmonthend] + " " + (endDay.getDate());

			nbegin = startDay.getTime();
			nend = endDay.getTime();
		}

		if (nscaling == 2) {
			String[] day = {
					context.getString(R.string.evnedex_gui_statstmsummary_short_sunday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_monday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_tuesday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_wednesday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_thursday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_friday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_saturday) };

			Calendar now = Calendar.getInstance();

			now.setTimeInMillis(arraymobilday[0][0]);
			int ndaystart = now.get(Calendar.DAY_OF_WEEK);
			// Half a day of padding on each side. The week trendline points are placed at day
			// start + 43200000 ms (12 h), so the bars sit centred within their days.
			nbegin = now.getTimeInMillis() - 1000 * 60 * 60 * 12;

			now.add(Calendar.WEEK_OF_YEAR, 1);

			int ndayend = now.get(Calendar.DAY_OF_WEEK);
			// The end is the first sample plus 6.5 days, the midpoint of the seventh day.
			nend = now.getTimeInMillis() - (1000 * 60 * 60 * 24)
					+ (1000 * 60 * 60 * 12);

			// DAY_OF_WEEK runs from 1 (Sunday) to 7. The end label is the weekday before the
			// start. For example, a start on Wednesday (4) gives day[2], Tuesday, and a Sunday (1)
			// wraps to day[6], Saturday.
			strLabelBegin = day[ndaystart - 1];

			if (ndayend - 2 < 0) {
				ndayend = ndayend + 7;
			}

			strLabelEnd = day[ndayend - 2];
		}
	}

	private static void calculateMobilTrendline(long[][] arraymobilday) {

		double ymin = castByte2MByte(arraymobilday[0][1]);
		double ymax = castByte2MByte(arraymobilday[arraymobilday.length - 1][1]);

		nyscalemaxmobile = ymax;

		// n works out to ymin, so (j + 1) * inc + n equals ymin + (j + 1) * inc. For example, ten
		// samples from 0 to 100 MB give inc 10, j = 9 reproduces 100, and j = 30 projects 310 MB.
		double inc = (ymax - ymin) / arraymobilday.length;
		double n = ymax - (arraymobilday.length * inc);

		// One byte expressed in MB. It is scaled per view below and acts as the threshold in
		// getNewEstimatedValue.
		newappoffset = 1.0;
		newappoffset = castByte2MByte((long) newappoffset);

		if (nscaling == 0) {
			// The projection runs hourly through hour 24, using the slope between the first and
			// last samples. For example, five samples from 0 to 40 MB give 10 MB per hour and an
			// estimate of 240 MB.
			for (int j = arraymobilday.length - 1; j < 25; j++) {
				double yendVal = arraymobilday.length > 1 ? ymin + j * (ymax - ymin) / (arraymobilday.length - 1) : ymax;
				data3.add((nbegin / 1000 + j * (60 * 60)) * 1000, (yendVal));
				nEstimatedValue = yendVal;
			}
			nEstimatedValueNew = getNewEstimatedValue(nEstimatedValue, (newappoffset/31));

		}
		if (nscaling == 1) {
			// With a single sample the line grows by ymax per day, so the month estimate is 31 ×
			// ymax.
			if (arraymobilday.length == 1) {
				double yendVal = ymax;
				for (int z = 0; z <= 31; z++) {
					data3.add((nbegin / 1000 + z * (60 * 60 * 24)) * 1000,(z * yendVal));
					nEstimatedValue = z * yendVal;
				}

			} else {
				for (int j = arraymobilday.length - 1; j < 31; j++) {
					double yendVal = (j + 1) * inc + n;
					data3.add((nbegin / 1000 + j * (60 * 60 * 24)) * 1000, (yendVal));
					nEstimatedValue = yendVal;
				}

			}
			nEstimatedValueNew = getNewEstimatedValue(nEstimatedValue, newappoffset);
		}
		if (nscaling == 2) {
			// With a single sample the week estimate is 7 × ymax.
			if (arraymobilday.length == 1) {
				double yendVal = ymax;
				for (int z = 0; z <= 7; z++) {
					data3.add((nbegin / 1000 + z * (60 * 60 * 24)) * 1000 + 43200000, (z * yendVal));
					nEstimatedValue = z * yendVal;
				}

			} else {
				for (int j = arraymobilday.length - 1; j < 7; j++) {
					double yendVal = (j + 1) * inc + n;
					data3.add((nbegin / 1000 + j * (60 * 60 * 24)) * 1000 + 43200000, (yendVal));
					nEstimatedValue = yendVal;
				}

			}
			nEstimatedValueNew = getNewEstimatedValue(nEstimatedValue, (newappoffset/4));
		}

		strEstimatedString = (labelFormatter(nEstimatedValue));
	}

	/**
	 * Returns the estimate unchanged and turns off marker 3 once the offset is no larger than the
	 * estimate. Otherwise it returns estimate + offset. enablemrkr3 is static; getGraph sets it
	 * back to true before each graph.
	 */
	private static double getNewEstimatedValue(double nestimate, double noffset) {

		if (noffset <= nestimate) {
			enablemrkr3 = false;
		} else {
			nestimate = (noffset + nestimate);
		}
		return nestimate;
	}

	/**
	 * Divides by 1048576. For example, 5242880 bytes gives 5.0 MB.
	 */
	private static double castByte2MByte(long arrayday) {

		double arraydoubleday = ((double) arrayday) / (1024.0 * 1024.0);

		return arraydoubleday;
	}

	/**
	 * Fills the three series with fixed straight lines where x equals y, replacing whatever
	 * getData stored.
	 */
	private static void getDummyData() {
		data1 = new XYSeries("Wifi Traffic");
		for (int j = 1; j <= 15; j++) {
			data1.add(j + 10, j + 10);
		}

		data2 = new XYSeries("Mobil Traffic");
		for (int j = 1; j <= 15; j++) {
			data2.add(j, j);
		}

		data3 = new XYSeries("Trendline");
		for (int j = 15; j <= 31; j++) {
			data3.add(j, j);
		}
	}

	/**
	 * Adds a renderer for each series that is not null, in the order
	 * getDataSets adds them: the grid lines first, then the traffic
	 * series (lines in the month view, bars otherwise), then the markers.
	 */
	private static void addSeriesRenderer() {

		// AChartEngine pairs series, renderers and types by index. The index i must therefore
		// advance exactly as getDataSets adds series, and the two null checks must stay in step.
		types = new String[dataset.getSeriesCount()];
		int i = 0;
		
		if (grid_top != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr); i++;
		}
		if (grid_right != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr); i++;
		}
		// In the month view the traffic series are filled lines; in the other views they are bars.
		// Mobile uses a gradient up to nyscalemax.
		if (nscaling == 1) {
			if (data1 != null) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(Color.parseColor("#708090"));
				types[i] = "Line";
				xysr.setFillBelowLine(true);
				xysr.setFillBelowLineColor(Color.parseColor("#708090"));
				renderer.addSeriesRenderer(i, xysr);	i++;
			}
			if (data2 != null) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(Color.parseColor("#db8d14"));
				types[i] = "Line";
				xysr.setFillBelowLine(true);
				xysr.setFillBelowLineColor(Color.parseColor("#db8d14"));
				xysr.setGradientEnabled(true);
				xysr.setGradientStart(0, Color.parseColor("#db8d14"));
				xysr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				renderer.addSeriesRenderer(i, xysr);	i++;
			}
			

		} else {
			if (data1 != null) {
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(Color.parseColor("#708090"));
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr); i++;
			}
			if (data2 != null) {
				ssr = new XYSeriesRenderer();
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, Color.parseColor("#db8d14"));
				ssr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);	i++;
			}
		}
		
		
		data3 = null; //trendline is inactive
		if (data3 != null) {
			if (nscaling == 1) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(Color.parseColor("#db8d14"));
				types[i] = "Line";
				xysr.setLineWidth(1.5f);
				renderer.addSeriesRenderer(i, xysr);	i++;
			} else {
				ssr = new SimpleSeriesRenderer();
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, Color.parseColor("#db8d14"));
				ssr.setGradientStop(nEstimatedValue, Color.parseColor("#000000"));
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);	i++;
			}
		}

		// The markers are orange and slate for computed values and gray when the caller fixed
		// markerpoint. Marker 3 is always white.
		if (mrkr1 != null) {
			xysr = new XYSeriesRenderer();
			if (markerpoint == 0) {
				xysr.setColor(Color.parseColor("#db8d14"));
			} else {
				xysr.setColor(Color.GRAY);
			}
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);	i++;
		}

		if (mrkr2 != null) {
			xysr = new XYSeriesRenderer();
			if (markerpoint == 0) {
				xysr.setColor(Color.parseColor("#708090"));
			} else {
				xysr.setColor(Color.GRAY);
			}
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);	i++;
		}
		if (mrkr3 != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.parseColor("#FFFFFF"));
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);	i++;
		}
	}

	private static XYMultipleSeriesDataset getDataSets() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// grid_top and grid_right are never null here, because defineGrid always runs before this
		// method in getGraph.
		dataset.addSeries(grid_top);
		dataset.addSeries(grid_right);
		if (data1 != null) {
			dataset.addSeries(data1);
		}
		if (data2 != null) {
			dataset.addSeries(data2);
		}
		data3 = null;
		if (data3 != null) {
			dataset.addSeries(data3);
		}
		if (mrkr1 != null) {
			dataset.addSeries(mrkr1);
		}
		if (mrkr2 != null) {
			dataset.addSeries(mrkr2);
		}
		if (mrkr3 != null) {
			dataset.addSeries(mrkr3);
		}

		return dataset;
	}

	/**
	 * A horizontal line at the given y value. It starts at x = 0 rather than at nxscalemin, so it
	 * spans the whole visible range that configureRenderer sets.
	 */
	private static XYSeries getMarker(String markername, long nxscalemax2,
			double nEstimatedValue2) {

		XYSeries mrkr = new XYSeries(markername);
		mrkr.add(0, nEstimatedValue2);
		mrkr.add(nxscalemax2, nEstimatedValue2);
		return mrkr;
	}

	private static void defineGrid() {

		grid_top = new XYSeries("top");
		grid_right = new XYSeries("right");

		// Both lines sit at 99 % of the y maximum. The right edge's two x values differ by one
		// millisecond, giving a near-vertical line at the right end of the chart.
		grid_top.add(0, nyscalemax * 0.99);
		grid_top.add(nxscalemax, nyscalemax * 0.99);

		grid_right.add(nxscalemax, 0);
		grid_right.add(nxscalemax - 1, nyscalemax * 0.99);
	}

	public static void configureRenderer() {

		renderer.setXAxisMin(nxscalemin);
		renderer.setXAxisMax(nxscalemax);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(nyscalemax);
		
		renderer.setAxesColor(Color.GRAY);
		renderer.setLabelsColor(Color.parseColor("#525252"));
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setClickEnabled(true);

		// AChartEngine reads margins as {top, left, bottom, right}, so this sets a 20-pixel left
		// margin and a 25-pixel right margin and leaves top and bottom at 0.
		int[] test = new int[4];
		test[1] = 20;
		test[3] = 25;

		renderer.setMargins(test);
		renderer.setMarginsColor(Color.BLACK);
		renderer.setShowGrid(false);
		renderer.setShowLegend(false);
		// A count of 0 turns off the automatic numeric labels, so only the custom text labels
		// added by addYTextLabel appear.
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		renderer.setShowAxes(true);
		renderer.setAntialiasing(true);
		renderer.setZoomButtonsVisible(false);

		renderer.setShowCustomTextGrid(false);
		renderer.setTextTypeface("italic", 15);

		renderer.setBarSpacing(0.25);
	}

	@SuppressWarnings("unused")
	private static void addXLabels() {

		// Labels the two ends of the x range computed by scaleXAxis.
		renderer.addXTextLabel(nbegin, strLabelBegin);
		renderer.addXTextLabel(nend, strLabelEnd);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
	}

	public static void addYLabels() {

		renderer.setLabelsTextSize(context.getResources()
				.getDimensionPixelSize(R.dimen.ROcfg_appView_total_textSize));

		renderer.setYLabelsAlign(Paint.Align.LEFT);

		// Each label sits at its marker's y value. setYLabelsColor(0, ...) colours all labels of
		// scale 0, so when both markers exist, the later call decides the colour.
		if (markerpoint == 0) {
			if (mrkr1 != null) {
				renderer.addYTextLabel(nEstimatedValue, " " + strEstimatedString
						+ " " + strEstimatedStringSubstring);
				renderer.setYLabelsColor(0, Color.parseColor(strlabelcolor));
			}
			if (mrkr2 != null) {
				renderer.addYTextLabel(ymaxwifiday, " "+ labelFormatter(ymaxwifiday));
				renderer.setYLabelsColor(0, Color.parseColor(strlabelcolor));
			}
		} else {
			if (mrkr1 != null) {
				renderer.addYTextLabel(markerpoint," " + labelFormatter(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
			if (mrkr2 != null) {
				renderer.addYTextLabel(markerpoint," " + labelFormatter(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
		}

		renderer.setChartTitleTextSize(context.getResources()
				.getDimensionPixelSize(R.dimen.ROcfg_appView_rx_tx_textSize));
		// In the day view strSwipe is not set by translateStrings, so the title keeps an earlier
		// value, or null if none was ever set.
		renderer.setChartTitle(strSwipe);

	}

	/**
	 * Takes MB and uses 1000 as the step between units. For example, 0.5 gives "500 KB", 12.3456
	 * gives "12.35 MB", 250.7 is truncated to "250 MB", and 1536 gives "1.54 GB". NaN matches no
	 * branch and returns null.
	 */
	private static String labelFormatter(double value) {
		long lvalue = (long) value;
		String strlabel = null;
		if (value < 1) {
			strlabel = (long) (value * 1000) + " KB";
		}
		if (value >= 1 && value < 100) {
			strlabel = roundScale2(value) + " MB";
		}
		if (value >= 100 && value < 1000) {
			strlabel = lvalue + " MB";
		}
		if (value >= 1000) {
			strlabel = roundScale2(value / 1000) + " GB";
		}
		return strlabel;

	}
	
	/**
	 * Rounds to two decimals. Math.rint sends exact halves to the even neighbour.
	 */
	public static double roundScale2(double d) {
		  return Math.rint(d * 100) / 100;
		}

}
