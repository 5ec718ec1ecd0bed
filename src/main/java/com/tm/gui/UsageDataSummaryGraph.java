/*
 * Builds an achartengine combined chart of Wi-Fi and mobile traffic for a day, week or month, and
 * fills public summary strings that other classes read. getGraph runs a fixed sequence: it stores
 * the caller's options in static fields, then getData fills the series and in turn scales the x
 * axis, computes the mobile trend and estimate, and the summaries. After that getGraph builds
 * horizontal marker series, drops series according to the Wi-Fi/mobile choice, and creates grid
 * borders, the dataset, the renderer, labels and per-series renderers. Every field is static and
 * shared between these steps, so each call overwrites the previous call's results and the order of
 * steps matters. The order in which getDataSets adds series must match the renderer indexes and
 * types set by addSeriesRenderer.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.tm.monitoring.TMCoreMediator;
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
 * All chart state lives in static fields; the public String fields are outputs refreshed by each
 * getGraph call.
 */
public class UsageDataSummaryGraph {
	private static final String TAG = "RO.Monitor.ViewSummaryGraph";

	public UsageDataSummaryGraph() {
		super();
	}

	// Scaling Options
	public static int DAY = 0;
	public static int MONTH = 1;
	public static int WEEK = 2;

	public static boolean SERIES1_ENABLED = true;
	public static boolean SERIES2_ENABLED = true;
	public static boolean SERIES1_DISABLED = false;
	public static boolean SERIES2_DISABLED = false;

	/**
	 * Scratch renderers, replaced for every series that addSeriesRenderer configures.
	 */
	private static XYSeriesRenderer xysr;
	private static SimpleSeriesRenderer ssr;

	private static boolean wifi;
	private static boolean mobile;
	private static XYMultipleSeriesRenderer renderer;
	private static XYMultipleSeriesDataset dataset;

	/**
	 * Last running Wi-Fi total of the period in MB; also sets the Wi-Fi marker height and its y
	 * label.
	 */
	private static double ymaxwifiday;

	/**
	 * Axis texts for the period start and end, set by scaleXAxis.
	 */
	public static String strLabelBegin = null;
	public static String strLabelEnd = null;

	/**
	 * data1 is Wi-Fi (stacked on mobile unless only Wi-Fi is shown), data2 is mobile and data3 is
	 * the trend; a null series is left out of the chart.
	 */
	private static XYSeries data1;
	private static XYSeries data2;
	private static XYSeries data3;

	/**
	 * Two-point series that draw the top and right chart borders.
	 */
	private static XYSeries grid_top;
	private static XYSeries grid_right;

	/**
	 * X bounds are epoch milliseconds; the y values are in MB.
	 */
	private static long nxscalemax;
	private static long nxscalemin;
	private static double nyscalemax;
	private static double nyscalemaxmobile;
	private static long nbegin;
	private static long nend;
	/**
	 * Set in calculateMobilTrendline to one byte expressed in MB.
	 */
	private static double newappoffset;
	/**
	 * When nonzero, both markers are drawn at this y value in gray instead of at the estimate and
	 * the Wi-Fi total.
	 */
	private static float markerpoint;

	public static String sumMobiltraffic;
	public static String sumWifitraffic;

	/**
	 * Mobile use and estimate as a percent of the data limit; empty strings when no limit is set.
	 */
	public static String usedMobiltraffic;
	public static String estimatedMobiltraffic;
	public static String wifiToday;
	public static String mobileToday;

	/**
	 * nEstimatedValue is the trend value at the end of the period in MB; nEstimatedValueNew is
	 * that value plus an offset, unless getNewEstimatedValue keeps it unchanged.
	 */
	private static double nEstimatedValue = 0;
	private static double nEstimatedValueNew = 0;
	private static String strEstimatedString = null;
	private static String strEstimatedStringSubstring;
	private static XYSeries mrkr1;
	private static XYSeries mrkr2;
	private static XYSeries mrkr3;
	private static int nscaling;
	/**
	 * Chart type ("Line" or "Bar") for each dataset series, indexed like the dataset.
	 */
	private static String[] types;
	private static int nlabelcolor;
	private static Context context;

	public static String strSwipe;
	/**
	 * Data limit in bytes from Series_0; 0 means none was given or it could not be read as a Long.
	 */
	private static long ldatalimit;
	private static boolean enablemrkr3 = true;

	/**
	 * stats must hold "Series_0" (mobile) and "Series_1" (Wi-Fi), each with "values" as long[][]
	 * rows of [time in ms, running byte total]. _nscaling picks DAY, MONTH or WEEK.
	 */
	public static GraphicalView getGraph(Hashtable<String, Hashtable<String, Object>> stats, int _nscaling,
                                         boolean _wifi, boolean _mobile, float _markerpoint) {

		// reset variables / inits
		nscaling = _nscaling;
		wifi = _wifi;
		mobile = _mobile;
		markerpoint = _markerpoint;
		// Marker 3 state is reset because static fields keep the previous call's values and
		// getNewEstimatedValue may clear the flag.
		enablemrkr3 = true;
		mrkr3 = null;
		context = TMCoreMediator.getAppContext();

		// Colors must be loaded before enableSeriesAccordingToChoices and addSeriesRenderer use
		// them.
		evnedex_gold = context.getResources().getColor(R.color.evnedex_gold);
		evnedex_cyan = context.getResources().getColor(R.color.evnedex_cyan);

		translateStrings();

		// getData sets nxscalemax and the estimate values that the markers below need, so it must
		// run first.
		getData(stats);

		// Marker configuration
		if (markerpoint == 0) {
			// Each marker is a horizontal line; with markerpoint 0 the lines sit at the estimate,
			// the Wi-Fi total and the updated estimate.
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

		// enable/disabling series according to user choices
		enableSeriesAccordingToChoices();

		defineGrid();
		// getDataSets and addSeriesRenderer skip null series in the same order, so series i
		// matches renderer i and types[i].
		dataset = getDataSets();

		renderer = new XYMultipleSeriesRenderer();
		configureRenderer();

		addYLabels();

		addSeriesRenderer();

		return ChartFactory.getCombinedXYChartView(context, dataset, renderer,
				types);
	}

	/**
	 * If neither Wi-Fi nor mobile is chosen, no branch runs and every series and getData's y scale
	 * stay as they are.
	 */
	private static void enableSeriesAccordingToChoices() {
		// only wifi view is choosen
		if (wifi && !mobile) {
			mrkr1 = null;
			mrkr3 = null;
			data2 = null;
			data3 = null;
			// Wi-Fi only: 50% headroom over the Wi-Fi total, e.g. 200 MB gives a y max of 300.
			nyscalemax = ymaxwifiday * 1.5;
			nlabelcolor = evnedex_cyan;
		}

		// only mobil view is choosen
		if (!wifi && mobile) {
			mrkr2 = null;
			data1 = null;
			nyscalemax = nEstimatedValueNew * 1.5;
			nlabelcolor = evnedex_gold;
		}

		// wifi and mobile is choosen
		if (wifi && mobile) {
			// Both chosen: the Wi-Fi marker is dropped while data1 keeps Wi-Fi stacked on mobile,
			// and getData's combined y scale stays.
			mrkr2 = null;
			nlabelcolor = evnedex_gold;
		}
	}

	/**
	 * Builds the swipe hint shown as the chart title; for DAY neither branch runs, so strSwipe
	 * keeps its earlier value.
	 */
	private static void translateStrings() {
		strEstimatedStringSubstring = context
				.getString(R.string.evnedex_gui_statstmsummary_estimated);

		// translate swipe view
		if (nscaling == MONTH) {
			strSwipe = context
					.getString(R.string.evnedex_gui_statstmsummary_swipetoweekview)
					+ " " + '\u2192';
			strSwipe = stringformatter(strSwipe, 60);
		}
		if (nscaling == WEEK) {
			strSwipe = '\u2190'
					+ " "
					+ context
							.getString(R.string.evnedex_gui_statstmsummary_swipetomonthview);
			strSwipe = stringformatter(strSwipe, 60);
		}
	}

	/**
	 * Left-pads with spaces until the length exceeds nOffset, e.g. a 10-character text with 60
	 * gets 51 spaces and ends at 61 characters; longer input is returned unchanged.
	 */
	private static String stringformatter(String strToFormat, int nOffset) {
		String strFormatted = "";
		strFormatted += strToFormat;
		while (strFormatted.length() <= nOffset) {
			strFormatted = " " + strFormatted;
		}
		return strFormatted;
	}

	private static void getData(
			Hashtable<String, Hashtable<String, Object>> stats) {
		// Any exception here (missing key, wrong type, empty array) is logged and the later steps
		// are skipped, so fields keep partial or earlier values.
		try {
			data1 = new XYSeries("Wifi Traffic");
			data2 = new XYSeries("Mobile Traffic");
			data3 = new XYSeries("Trendline");

			// parsing datalimit from stats HashTable
			try {
				// A missing entry or a non-Long value throws and falls back to 0.
				ldatalimit = (Long) stats.get("Series_0").get("datalimit");
			} catch (Exception e) {
				ldatalimit = 0;
			}

			// get values from payload
			Hashtable<String, Object> payloadwifiday = stats.get("Series_1");
			// Column 0 of each row is the x value in ms and column 1 the byte count.
			long[][] arraywifiday = (long[][]) payloadwifiday.get("values");
			Hashtable<String, Object> payloadmobilday = stats.get("Series_0");
			long[][] arraymobilday = (long[][]) payloadmobilday.get("values");

			int j;

			// show wifi traffic
			// is superimposed on mobile traffic if mobile is enabled
			if (wifi && !mobile) {
				// The mobile row is read with the Wi-Fi index, so the mobile array needs at least
				// as many rows as the Wi-Fi array.
				for (j = 0; j < arraywifiday.length; ++j) {
					data1.add(arraywifiday[j][0],
							castByte2MByte(arraywifiday[j][1]));
					data2.add(arraymobilday[j][0],
							castByte2MByte(arraymobilday[j][1]));
				}
			} else {
				// Stacking: data1 holds Wi-Fi plus mobile so it shows above the mobile series,
				// e.g. 3 MB Wi-Fi and 2 MB mobile give data1 5.0 and data2 2.0.
				for (j = 0; j < arraywifiday.length; ++j) {
					data1.add(arraywifiday[j][0], castByte2MByte(arraywifiday[j][1]
							+ arraymobilday[j][1]));
					data2.add(arraymobilday[j][0],
							castByte2MByte(arraymobilday[j][1]));
				}
			}

			// calculating max. traffic, normed to yaxis
			ymaxwifiday = castByte2MByte(arraywifiday[arraywifiday.length - 1][1]);
			// The last row is taken as the period total, so the values are running totals.
			double ymaxmobilday = castByte2MByte(arraymobilday[arraymobilday.length - 1][1]);

			// scaling xaxis
			scaleXAxis(arraymobilday);

			// calculates trend line and sets estimated value
			calculateMobilTrendline(arraymobilday);

			nxscalemax = nend;
			nxscalemin = nbegin;
			// Default y max: 50% headroom over the estimate plus the Wi-Fi total, e.g. 40 + 20 MB
			// gives 90.
			nyscalemax = (nEstimatedValueNew + ymaxwifiday) * 1.5;

			// -- summary used, estimated traffic in MB or GB, trend of used
			// traffic ----
			getSummary(arraywifiday, arraymobilday, ymaxmobilday);

		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}

	}

	/**
	 * The limit is cut to whole MB by long division, e.g. 524288000 bytes gives 500, and 125 MB
	 * used gives "25 %". A limit below 1 MB makes the divisor 0, so the double division gives
	 * infinity, which casts to Long.MAX_VALUE.
	 */
	private static void getSummary(long[][] arraywifiday, long[][] arraymobilday,
                                   double ymaxmobilday) {
		sumMobiltraffic = "" + labelFormatter(ymaxmobilday);
		if (ldatalimit != 0) {
			// mobil limit configured
			long lusedMobiltraffic = (long) (100 * ymaxmobilday / (ldatalimit / 1048576));
			long lestimatedMobiltraffic = (long) (100 * nEstimatedValue / (ldatalimit / 1048576));
			// At or above 100% a period-limit text is shown; for DAY neither branch runs and the
			// earlier text stays.
			if (lusedMobiltraffic < 100) {
				usedMobiltraffic = lusedMobiltraffic + " %";
			} else {
				if (nscaling == MONTH) {
					usedMobiltraffic = context
							.getString(R.string.evnedex_traffic_ticker_monthlylimit);
				}
				if (nscaling == WEEK) {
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
			// no mobil limit configured
			usedMobiltraffic = "";
			estimatedMobiltraffic = "";
		}
		// calculating wifi traffic
		sumWifitraffic = "" + labelFormatter(ymaxwifiday);

		// wifi traffic for last day
		if (arraywifiday.length == 1) {
			wifiToday = labelFormatter(castByte2MByte(arraywifiday[arraywifiday.length - 1][1]));
		} else {
			wifiToday = labelFormatter(castByte2MByte(arraywifiday[arraywifiday.length - 1][1]
							- arraywifiday[arraywifiday.length - 2][1]));
		}

		// mobil traffic for last day
		if (arraymobilday.length == 1) {
			mobileToday = labelFormatter(castByte2MByte(arraymobilday[arraymobilday.length - 1][1]));
		} else {
			mobileToday = labelFormatter(castByte2MByte(arraymobilday[arraymobilday.length - 1][1]
							- arraymobilday[arraymobilday.length - 2][1]));
		}
	}

	/**
	 * Sets nbegin, nend and the two axis labels for the chosen scale; the deprecated Date setters
	 * work in local time.
	 */
	private static void scaleXAxis(long[][] arraymobilday) {
		Date startDay = new Date();
		Date endDay = new Date();

		// ********** scaling day view to the whole current day
		if (nscaling == DAY) {
			// start and end point for chart is whole day
			startDay.setHours(0);
			// Day view spans today 00:00:00 to 23:59:59, keeping the current milliseconds; the
			// labels come out as "0:0" and "23:59".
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

		// ****************** scaling month view according to first entry date
		// ************
		if (nscaling == MONTH) {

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

			// The month starts at the first mobile entry and ends one month later minus one day,
			// e.g. Jan 15 gives Feb 14.
			startDay.setTime(arraymobilday[0][0]);
			int nmonthstart = startDay.getMonth();

			Calendar endCal = Calendar.getInstance();
			endCal.setTime(startDay);
			endCal.add(Calendar.MONTH, 1);
			endCal.add(Calendar.DATE, -1);
			endDay.setTime(endCal.getTimeInMillis());

			// E.g. a start on Jan 1 gives Jan 31, whose day 31 exceeds 1, so the end month is set
			// to the start month.
			if (endDay.getDate() > startDay.getDate()) {
				endDay.setMonth(nmonthstart);
			}
			int nmonthend = endDay.getMonth();

			strLabelBegin = month[nmonthstart] + " " + startDay.getDate();
			strLabelEnd = month[nmonthend] + " " + endDay.getDate();
			nbegin = startDay.getTime();
			nend = endDay.getTime();

		}

		// ****************** week view scaling according to first entry date
		// ******
		if (nscaling == WEEK) {
			String[] day = {
					context.getString(R.string.evnedex_gui_statstmsummary_short_sunday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_monday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_tuesday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_wednesday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_thursday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_friday),
					context.getString(R.string.evnedex_gui_statstmsummary_short_saturday) };
			int ndaystart;
			int ndayend;
			Calendar now = Calendar.getInstance();

			// set first entry
			now.setTimeInMillis(arraymobilday[0][0]);
			ndaystart = now.get(Calendar.DAY_OF_WEEK);
			// Begins half a day before the first entry so the day bars sit centered on their
			// slots.
			nbegin = now.getTimeInMillis() - (24 * 60 * 60 * 1000) / 2;

			// get the last day of that week
			now.add(Calendar.WEEK_OF_YEAR, 1);
			ndayend = now.get(Calendar.DAY_OF_WEEK);
			// One week later, minus one day, plus half a day: a Monday 00:00 start gives nbegin
			// Sunday 12:00 and nend the next Sunday 12:00.
			nend = now.getTimeInMillis() - (24 * 60 * 60 * 1000) + (24 * 60 * 60 * 1000) / 2;
			strLabelBegin = day[ndaystart - 1];
			// DAY_OF_WEEK runs 1 (Sunday) to 7; the end label is the weekday before the start,
			// e.g. Monday (2) gives index 0, Sunday, and Sunday (1) wraps to 6, Saturday.
			if (ndayend - 2 < 0) {
				ndayend = ndayend + 7;
			}
			strLabelEnd = day[ndayend - 2];

		}
	}

	/**
	 * Extends a straight trend from the first and last running mobile totals to the end of the
	 * period, storing the final value as the estimate.
	 */
	private static void calculateMobilTrendline(long[][] arraymobilday) {
		double inc;

		// calculating linear trend from first and last value
		double ymin = castByte2MByte(arraymobilday[0][1]);
		double ymax = castByte2MByte(arraymobilday[arraymobilday.length - 1][1]);
		nyscalemaxmobile = ymax;
		inc = (ymax - ymin) / arraymobilday.length;
		// This works out to ymin, so yendVal = ymin + (j+1)*inc; e.g. 3 rows from 10 to 40 MB give
		// inc 10 and day 31 (j=30) reaches 320.
		double n = ymax - (inc * (arraymobilday.length));
		// Ends up as one byte expressed in MB.
		newappoffset = 1;
		newappoffset = castByte2MByte((long) newappoffset);

		double yendVal = 0;
		if (nscaling == DAY) {
			// Hourly points up to hour 24; e.g. 5 rows from 0 to 8 MB rise 2 MB per hour, so hour
			// 24 gives 48. A single row stays flat at ymax.
			for (int j = (arraymobilday.length) - 1; j < 24 + 1; ++j) {
				yendVal = arraymobilday.length > 1 ? ymin + j * (ymax - ymin) / (arraymobilday.length - 1) : ymax;
				data3.add((nbegin / 1000 + j * 3600) * 1000, yendVal);
				nEstimatedValue = yendVal;
			}
			nEstimatedValueNew = getNewEstimatedValue(nEstimatedValue,
					newappoffset / 31);
		}
		if (nscaling == MONTH) {
			if (arraymobilday.length == 1) {
				yendVal = ymax;

				// With one row each day adds the first day's total, e.g. 2 MB gives 62 MB on day
				// 31.
				for (int z = 0; z <= 31; z++) {
					data3.add((nbegin / 1000 + (24 * 3600) * z) * 1000,
							 z * yendVal);
					nEstimatedValue = z * yendVal;
				}

			} else {
				for (int j = (arraymobilday.length) - 1; j < 31; ++j) {
					yendVal = n + (j + 1) * inc;
					data3.add((nbegin / 1000 + (24 * 3600) * j) * 1000,
							yendVal);
					nEstimatedValue = yendVal;
				}
			}

			nEstimatedValueNew = getNewEstimatedValue(nEstimatedValue,
					newappoffset);
		}
		if (nscaling == WEEK) {
			if (arraymobilday.length == 1) {
				yendVal = ymax;
				for (int z = 0; z <= 7; z++) {
					// 43200000 ms (12 h) shifts the points half a day to match the half-day offset
					// of nbegin.
					data3.add((nbegin / 1000 + (24 * 3600) * z) * 1000 + 43200000, z * yendVal);
					nEstimatedValue = z * yendVal;
				}

			} else {
				for (int j = (arraymobilday.length) - 1; j < 7; ++j) {
					yendVal = n + (j + 1) * inc;
					data3.add((nbegin / 1000 + (24 * 3600) * j) * 1000 + 43200000, yendVal);
					nEstimatedValue = yendVal;
				}
			}
			nEstimatedValueNew = getNewEstimatedValue(nEstimatedValue,
					newappoffset / 4);
		}
		strEstimatedString = labelFormatter(nEstimatedValue);
	}

	/**
	 * If the offset is not above the estimate, the estimate comes back unchanged and marker 3 is
	 * hidden; otherwise the offset is added. With the small offsets used here, any estimate at
	 * least that large hides marker 3.
	 */
	private static double getNewEstimatedValue(double nestimate, double noffset) {
		if (noffset <= nestimate) {
			enablemrkr3 = false;
		} else {
			nestimate = nestimate + noffset;
		}
		return nestimate;
	}

	/**
	 * Binary MB: 5242880 bytes give 5.0.
	 */
	private static double castByte2MByte(long arrayday) {
		return arrayday / 1048576.0;
	}

	@SuppressWarnings("unused")
	private static void getDummyData() {
		int i = 0;
		data1 = new XYSeries("Wifi Traffic");
		for (i = 1; i <= 15; ++i) {
			data1.add((i + 10), (i + 10));
		}

		data2 = new XYSeries("Mobil Traffic");
		for (i = 1; i <= 15; ++i) {
			data2.add(i, i);
		}

		data3 = new XYSeries("Trendline");
		for (i = 15; i <= 31; ++i) {
			data3.add(i, i);
		}
	}

	static int evnedex_cyan;
	static int evnedex_gold;

	/**
	 * Adds renderers in getDataSets' order: grid_top, grid_right, data1, data2, data3, then the
	 * markers; types is sized to the dataset so each filled slot matches a series.
	 */
	private static void addSeriesRenderer() {

		int count = 0;

		types = new String[dataset.getSeriesCount()];
		// grid-around value description
		if (grid_top != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[count] = "Line";
			renderer.addSeriesRenderer(count, xysr);
			count++;
		}
		// grid-around value description
		if (grid_right != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[count] = "Line";
			renderer.addSeriesRenderer(count, xysr);
			count++;
		}

		// Month view draws areas filled below the line; mobile fades from gold at 0 to black at
		// nyscalemax.
		if (nscaling == MONTH) {
			// month view -> area lines
			if (data1 != null) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(evnedex_cyan);
				types[count] = "Line";

				XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(
						XYSeriesRenderer.FillOutsideLine.Type.BELOW);
				fill.setColor(evnedex_cyan);
				xysr.addFillOutsideLine(fill);
				renderer.addSeriesRenderer(count, xysr);
				count++;
			}

			if (data2 != null) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(evnedex_gold);
				types[count] = "Line";
				XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(
						XYSeriesRenderer.FillOutsideLine.Type.BELOW);
				fill.setColor(evnedex_gold);
				xysr.addFillOutsideLine(fill);
				xysr.setGradientEnabled(true);
				xysr.setGradientStart(0, evnedex_gold);
				xysr.setGradientStop(nyscalemax, Color.parseColor("#000000"));

				renderer.addSeriesRenderer(count, xysr);

				count++;
			}
		} else {
			// day and week view -> bars
			if (data1 != null) {
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(evnedex_cyan);
				types[count] = "Bar";
				renderer.addSeriesRenderer(count, ssr);
				count++;
			}

			if (data2 != null) {
				// ssr is typed as SimpleSeriesRenderer, so the casts reach the XYSeriesRenderer
				// gradient setters.
				ssr = new XYSeriesRenderer();
				((XYSeriesRenderer) ssr).setGradientEnabled(true);
				((XYSeriesRenderer) ssr).setGradientStart(0, evnedex_gold);
				((XYSeriesRenderer) ssr).setGradientStop(nyscalemax, Color.parseColor("#000000"));
				types[count] = "Bar";
				renderer.addSeriesRenderer(count, ssr);
				count++;
			}
		}

		// trend line
		data3 = null;
		// data3 is nulled just above, so no trend renderer is added, matching getDataSets, which
		// also nulls data3 before adding it.
		if (data3 != null) {
			if (nscaling == MONTH) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(evnedex_gold);
				types[count] = "Line";
				xysr.setLineWidth(1.5f);
				renderer.addSeriesRenderer(count, xysr);
				count++;
			} else {
				ssr = new SimpleSeriesRenderer();
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, evnedex_gold);
				ssr.setGradientStop(nEstimatedValue, Color.parseColor("#000000"));

				types[count] = "Bar";
				renderer.addSeriesRenderer(count, ssr);
				count++;
			}
		}
		if (mrkr1 != null) {
			xysr = new XYSeriesRenderer();
			// Markers at their own values get the series color; markers at a caller-given
			// markerpoint are gray.
			if (markerpoint == 0) {
				xysr.setColor(evnedex_gold);
			} else {
				xysr.setColor(Color.GRAY);
			}
			types[count] = "Line";
			renderer.addSeriesRenderer(count, xysr);
			count++;
		}

		if (mrkr2 != null) {
			xysr = new XYSeriesRenderer();
			if (markerpoint == 0) {
				xysr.setColor(evnedex_cyan);
			} else {
				xysr.setColor(Color.GRAY);
			}
			types[count] = "Line";
			renderer.addSeriesRenderer(count, xysr);
			count++;
		}
		if (mrkr3 != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.parseColor("#FFFFFF"));
			types[count] = "Line";
			renderer.addSeriesRenderer(count, xysr);
			count++;
		}
	}

	/**
	 * Series order here must stay in step with addSeriesRenderer.
	 */
	private static XYMultipleSeriesDataset getDataSets() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		// grid - values around
		dataset.addSeries(grid_top);
		dataset.addSeries(grid_right);

		if (data1 != null)
			dataset.addSeries(data1);
		if (data2 != null)
			dataset.addSeries(data2);
		data3 = null;
		if (data3 != null)
			dataset.addSeries(data3);
		if (mrkr1 != null)
			dataset.addSeries(mrkr1);
		if (mrkr2 != null)
			dataset.addSeries(mrkr2);
		if (mrkr3 != null)
			dataset.addSeries(mrkr3);
		return dataset;
	}

	/**
	 * Two points at the same y from x 0 to nxscalemax; since x 0 lies far left of nxscalemin, the
	 * line spans the whole visible range.
	 */
	private static XYSeries getMarker(String markername, long nxscalemax,
			double nEstimatedValue) {
		XYSeries mrkr = new XYSeries(markername);
		mrkr.add(0, nEstimatedValue);
		mrkr.add(nxscalemax, nEstimatedValue);
		return mrkr;
	}

	/**
	 * Borders sit at 99% of the y max, e.g. 300 gives 297; the right border leans left by 1 ms
	 * toward its top.
	 */
	private static void defineGrid() {
		grid_top = new XYSeries("top");
		grid_right = new XYSeries("right");

		// border top
		grid_top.add(0, (nyscalemax * 0.99));
		grid_top.add(nxscalemax, (nyscalemax * 0.99));

		// border right
		grid_right.add(nxscalemax, 0);
		grid_right.add((nxscalemax - 1), (nyscalemax * 0.99));
	}

	// ****************** renderer configuration
	// *********************************************************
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
		renderer.setMargins(new int[] {0, 20, 0, 25 });
		renderer.setMarginsColor(Color.BLACK);

		// disable chart description
		renderer.setShowGrid(false);
		renderer.setShowLegend(false);
		renderer.setXLabels(0);
		renderer.setYLabels(0);

		renderer.setShowAxes(true);
		renderer.setAntialiasing(true);

		// disable magnifiers
		renderer.setZoomButtonsVisible(false);

		renderer.setShowCustomTextGrid(false);

		renderer.setBarSpacing(0.25);

	}

	@SuppressWarnings("unused")
	private static void addXLabels() {
		renderer.addXTextLabel(nbegin, strLabelBegin);
		renderer.addXTextLabel(nend, strLabelEnd);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
	}

	/**
	 * Adds custom y labels at the marker heights, using label color index 0, and puts the swipe
	 * hint in the chart title.
	 */
	public static void addYLabels() {

		renderer.setLabelsTextSize((float) context.getResources()
				.getDimensionPixelSize(R.dimen.ROcfg_appView_total_textSize));
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		if (markerpoint == 0) {
			if (mrkr1 != null) {
				// Shows the trend estimate followed by the translated "estimated" text, e.g. " 320
				// MB" plus that text.
				renderer.addYTextLabel(nEstimatedValue, " " + strEstimatedString
						+ " " + strEstimatedStringSubstring);
				renderer.setYLabelsColor(0, nlabelcolor);
			}
			if (mrkr2 != null) {
				renderer.addYTextLabel(ymaxwifiday, " "
						+ labelFormatter(ymaxwifiday));
				renderer.setYLabelsColor(0, nlabelcolor);
			}

		} else {
			if (mrkr1 != null) {
				renderer.addYTextLabel(markerpoint, " "
						+ labelFormatter(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
			if (mrkr2 != null) {
				renderer.addYTextLabel(markerpoint, " "
						+ labelFormatter(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
		}
		renderer.setChartTitleTextSize(context.getResources()
				.getDimensionPixelSize(R.dimen.ROcfg_appView_rx_tx_textSize));
		renderer.setChartTitle(strSwipe);
	}

	/**
	 * Input is MB. Under 1 gives KB with a factor of 1000, e.g. 0.5 gives "500 KB"; 1 to under 100
	 * gives two decimals; 100 to under 1000 gives whole MB; 1000 and up gives GB, e.g. 2500 gives
	 * "2.5 GB". NaN matches no branch and gives null.
	 */
	private static String labelFormatter(double value) {
		String strlabel = null;

		if (value < 1) {
			strlabel = (long) (value * 1000) + " KB";
		}
		if (value >= 1 && value < 100) {
			strlabel = roundScale2(value) + " MB";
		}

		if (value >= 100 && value < 1000) {
			strlabel = (long) value + " MB";
		}

		if (value >= 1000) {
			strlabel = roundScale2((value / 1000)) + " GB";
		}
		return strlabel;
	}

	/**
	 * Rounds to two decimals with Math.rint, so ties go to even: 3.14159 gives 3.14 and 0.125
	 * gives 0.12.
	 */
	public static double roundScale2(double d) {
		return Math.rint(d * 100) / 100;
	}
}
