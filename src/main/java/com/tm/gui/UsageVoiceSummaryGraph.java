/*
 * Builds an achartengine combined chart of call durations for a day, week or month. getGraph
 * stores its arguments in static fields, reads the MT and MO series from the stats table, sets the
 * x range and end labels, extrapolates an MO estimate, and then assembles the series, their
 * renderers and the Y labels. The helpers share data only through those static fields, so they
 * must run in the order getGraph calls them: the markers need nxscalemax and the estimate from
 * getData, and addSeriesRenderer sizes its type array from the dataset built just before it. The
 * public string fields carry summary texts and the swipe title out of a call, and a call
 * overwrites what the previous one left.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UsageVoiceSummaryGraph {

	static private Context context;

	static private int nlabelcolor;
	/**
	 * Top of the y axis. getData sets it to 1.5 times the estimate plus the MT total, and
	 * enableSeriesAccordingToChoices replaces it when only one of MT or MO is chosen.
	 */
	static private double nyscalemax;
	/**
	 * Bounds of the x axis in epoch milliseconds, copied from nbegin and nend after scaleXAxis.
	 */
	static private long nxscalemax;
	static private long nxscalemin;
	/**
	 * Start and end of the period computed by scaleXAxis; the trendline x values are offsets from
	 * nbegin.
	 */
	static private long nbegin;
	static private long nend;
	static private double newappoffset;
	/**
	 * Last MT value, used as the MT total for the period.
	 */
	static private double ymaxmtday;
	/**
	 * When zero, the markers sit at the estimate and at the MT total; any other value places both
	 * at this y and draws them gray.
	 */
	static private float markerpoint;
	/**
	 * Last y value of the trendline. It is static, so it keeps the previous call's value when no
	 * trendline loop runs.
	 */
	static private double nEstimatedValue = 0;
	/**
	 * Scaling codes compared with nscaling throughout this class.
	 */
	public static int DAY = 0;
	public static int MONTH = 1;
	public static int WEEK = 2;
	public static boolean SERIES1_ENABLED = true;
	public static boolean SERIES2_ENABLED = true;
	public static boolean SERIES1_DISABLED = false;
	public static boolean SERIES2_DISABLED = false;
	/**
	 * X-axis end labels built by scaleXAxis, e.g. "Mar 15" and "Apr 14" for a month.
	 */
	public static String strLabelBegin = null;
	public static String strLabelEnd = null;
	
	// Intent variables
	private static int nscaling;
	/**
	 * The chosen call directions; enableSeriesAccordingToChoices drops series and markers to
	 * match.
	 */
	private static boolean mt;
	private static boolean mo;
	
	// Series
	private static XYSeries data1;
	/**
	 * data1 holds MT, or MT plus MO when MO is chosen too; data2 holds MO; data3 holds the
	 * extrapolated MO trend.
	 */
	private static XYSeries data2;
	private static XYSeries data3;
	/**
	 * Horizontal marker lines at the estimate and at the MT total; either is null when it is not
	 * shown.
	 */
	private static XYSeries mrkr1;
	private static XYSeries mrkr2;
	/**
	 * Gray border lines along the top and right edges of the plot.
	 */
	private static XYSeries grid_top;
	private static XYSeries grid_right;
	
    // Dataset
	private static XYMultipleSeriesDataset dataset;
	
	// Renderer
	private static XYMultipleSeriesRenderer renderer;
	
    // SeriesRenderer    
	static private XYSeriesRenderer xysr;
	static private SimpleSeriesRenderer ssr;
	
	/**
	 * Chart type per series, in the same order as the dataset series.
	 */
	private static String[] types;
	
	/**
	 * Formatted estimate and the localized word appended to it in the Y label.
	 */
	private static String strEstimatedString = null;
	private static String strEstimatedStringSubstring;
	
	// Colors
	static int evnedex_gold;
	static int evnedex_cyan;
	
	// Summary view
	public static String sumMoCalls;
	public static String sumMtCalls;
	public static String moToday;
	public static String mtToday;
	public static String estimatedMoCalls;
	public static String usedMtCalls;
	
	// Info View
	public static String strSwipe;
	
	private static final String TAG = "RO.Monitor.UsageVoiceSummaryGraph";
	
	/**
	 * stats must map "Series_0" (MO) and "Series_1" (MT) to tables whose "values" entry is a
	 * long[][] of [time in ms, value] rows. A missing key or a shorter MO array throws inside
	 * getData, which only logs it, so the chart is then built from whatever static state remains.
	 */
	@SuppressWarnings("unchecked")
	public static GraphicalView getGraph(Hashtable<String, Hashtable<String, Object>> stats, int _nscaling, boolean _mt, boolean _mo, float _markerpoint){ 	
	
		// Get intent data
		nscaling = _nscaling;
		mt = _mt;
		mo = _mo;
		markerpoint = _markerpoint;
		
		context = TMCoreMediator.getAppContext();
		evnedex_gold = context.getResources().getColor(R.color.evnedex_gold);
		evnedex_cyan = context.getResources().getColor(R.color.evnedex_cyan);
		
		translateStrings();
		
		// Get data of the specific scaling
		getData(stats);
		
		// markerpoint 0 means no fixed marker: the estimate marker goes to the MO estimate and the
		// MT marker to the MT total. Both need nxscalemax, so getData must run first.
		if(markerpoint == 0.0f) {
			mrkr1 = getMarker("estimate", nxscalemax,nEstimatedValue);
			mrkr2 = getMarker("mtsum",nxscalemax,ymaxmtday);
		}
		else {
			mrkr1 = getMarker("estimate",nxscalemax,markerpoint);
			mrkr2 = getMarker("mtsum",nxscalemax,markerpoint);
		}
		
		// Runs after the markers are built and before defineGrid, because it nulls unused markers
		// and changes the nyscalemax that the grid lines use.
		enableSeriesAccordingToChoices();
				
		// Add the grid to draw lines, rects or what ever you like.
		defineGrid();
		
		// Add dataset from active series
		dataset = getDataSets();
		
		// Create a XYMultipleSeriesRenderer to customize the whole chart
		renderer = new XYMultipleSeriesRenderer();		
		// renderer must exist before these calls. addSeriesRenderer follows getDataSets because it
		// sizes types from the dataset's series count.
		configureRenderer();
		addYLabels();
		
		// Add SeriesRenderer to dataset        
		addSeriesRenderer();
		
		// Generate chart
		return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);
	}
	
	/**
	 * MT only keeps data1 and the MT marker, with y scaled from the MT total. MO only keeps data2,
	 * data3 and the estimate marker, with y from the estimate. Both keep the estimate marker and
	 * getData's y scale. With neither chosen nothing changes, and nlabelcolor keeps the previous
	 * call's color.
	 */
	private static void enableSeriesAccordingToChoices() {
		if(mt && !mo) {
			mrkr1 = null;
			data2 = null;
			data3 = null;

			// An MT total of 600 gives a y maximum of 900, so the marker sits at two thirds of the
			// height.
			nyscalemax = ymaxmtday*1.5;
			nlabelcolor = evnedex_cyan;
		}

		if(mt == false && mo == true) {
			mrkr2 = null;
			data1 = null;

			nyscalemax = nEstimatedValue*1.5;
			nlabelcolor = evnedex_gold;
		}
		
		if(mt == true && mo == true) {
			mrkr2 = null;

			nlabelcolor = evnedex_gold;
		}
	}
	
	/**
	 * strSwipe is set only for MONTH and WEEK; for DAY it keeps whatever the previous call left.
	 */
	private static void translateStrings() {
		strEstimatedStringSubstring = context.getString(R.string.evnedex_gui_statstmsummary_estimated);
		
		if(nscaling == MONTH) {
			strSwipe = stringformatter (context.getString(R.string.evnedex_gui_statstmsummary_swipetoweekview) + " \u2192" , 60);
		}
		if(nscaling == WEEK) {
			strSwipe = stringformatter ("\u2190 " + context.getString(R.string.evnedex_gui_statstmsummary_swipetomonthview), 60);
		}
	}
	
	/**
	 * Left-pads with spaces until the length exceeds nOffset, so with 60 a 58-character text gets
	 * three spaces and reaches 61; longer text is returned unchanged.
	 */
	private static String stringformatter(String strToFormat, int nOffset) {

		String strFormatted = "" + strToFormat;

		while(strFormatted.length() <= nOffset) {
			strFormatted = " " + strFormatted;
		}
		
		return strFormatted;
	}
	
	/**
	 * The MO array is indexed with the MT loop counter, so it needs at least as many rows. All
	 * three series are created fresh here, before enableSeriesAccordingToChoices may null some of
	 * them.
	 */
	@SuppressWarnings("unchecked")
	private static void getData(Hashtable<String, Hashtable<String, Object>> stats) {
		
		try {
			data1 = new XYSeries("MT Calls");
			data2 = new XYSeries("MO Calls");
			data3 = new XYSeries("Trendline");

			// Get MT/MO input data
			long[][] arraymtday = (long[][]) stats.get("Series_1").get("values");
			long[][] arraymoday = (long[][]) stats.get("Series_0").get("values");	
			
			// MT alone plots MT; otherwise data1 stacks MT on MO, e.g. MT 120 and MO 300 give 420,
			// so data1 reaches the combined total.
			if(mt && !mo) {
				for (int j = 0; j < arraymtday.length; j++) { 
					data1.add (arraymtday[j][0], arraymtday[j][1]);	
					data2.add (arraymoday[j][0], arraymoday[j][1]);
				}
			}
			else {
				for (int j = 0; j < arraymtday.length; j++) { 
					data1.add (arraymtday[j][0], arraymtday[j][1]+arraymoday[j][1]);	
					data2.add (arraymoday[j][0], arraymoday[j][1]);
				}
			}

			// The last row is used as the period total, which treats both series as running
			// totals.
			ymaxmtday = arraymtday[arraymtday.length-1][1];
			double ymaxmoday = arraymoday[arraymoday.length-1][1];

			// Function which sets the scale branches
			scaleXAxis(arraymoday);

			// Function which calculates and adds the trend line series
			calculateMoTrendline(arraymoday);

			nxscalemax = nend;
			nxscalemin = nbegin;

			// Leaves room for both totals stacked; enableSeriesAccordingToChoices may replace it
			// afterwards.
			nyscalemax = (nEstimatedValue + ymaxmtday) * 1.5;

			getSummary(arraymtday, arraymoday, ymaxmoday);
		}
		catch(Exception e) {
			LOG.stackTrace(TAG, e);			
		}
	}

	/**
	 * Totals come from the last rows and today's amount from the difference of the last two, e.g.
	 * 900 then 1200 give 300. A single row counts in full as today.
	 */
	private static void getSummary(long[][] arraymtday, long[][] arraymoday, double ymaxmoday) {
		sumMoCalls = ""+Tools.formattedDuration(ymaxmoday);
		sumMtCalls = ""+Tools.formattedDuration(ymaxmtday);

		if(arraymtday.length == 1) {
			mtToday = Tools.formattedDuration(arraymtday[arraymtday.length-1][1]);
		}
		else {
			mtToday = Tools.formattedDuration( (arraymtday[arraymtday.length-1][1]-arraymtday[arraymtday.length-2][1]) );
		}

		if(arraymoday.length == 1) {
			moToday = Tools.formattedDuration(arraymoday[arraymoday.length-1][1]);
		}		
		else {
			moToday = Tools.formattedDuration( (arraymoday[arraymoday.length-1][1]-arraymoday[arraymoday.length-2][1]) );
		}
	}
	
	/**
	 * MONTH and WEEK start from the first sample's time, DAY from the current date. Uses the
	 * deprecated local-time Date getters and setters.
	 */
	private static void scaleXAxis(long[][] arraymobilday) {

		// Set the correct scale steps for DAY, MONTH and WEEK
		Date startDay = new Date();
		Date endDay = new Date();
		int nmonthstart;
		int nmonthend;

		if(nscaling == DAY) {
			startDay.setHours(0);
			startDay.setMinutes(0);
			startDay.setSeconds(0);
			endDay.setHours(23);
			endDay.setMinutes(59);
			endDay.setSeconds(59);

			// Minutes are not zero-padded, so the labels read "0:0" and "23:59".
			strLabelBegin = startDay.getHours() + ":" + startDay.getMinutes();
			strLabelEnd = endDay.getHours() + ":" + endDay.getMinutes();

			nbegin = startDay.getTime();
			nend = endDay.getTime();
		}

		if(nscaling == MONTH) {
			String[] month = { context.getString(R.string.evnedex_gui_statstmsummary_short_january), 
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
			nmonthstart = startDay.getMonth(); 
			// Starts from the 1st of the following month at the start's time of day; Date
			// normalizes month 12 into January of the next year.
			endDay = new Date(startDay.getYear(), nmonthstart+1, 1, startDay.getHours(), startDay.getMinutes(), startDay.getSeconds());
			// The end is one day short of a month after the start, e.g. start Mar 15 gives end Apr
			// 14. The year and time of day of endDay come from the start date.
			endDay.setDate(startDay.getDate()-1);											// sets the end day to the value 1 day ahead of start day
			// A start on the 1st makes setDate(0) roll back to the last day of the start month,
			// e.g. Mar 1 gives Mar 31, and this check then keeps it in the start month.
			if (endDay.getDate() > startDay.getDate()) endDay.setMonth(nmonthstart);		// if the end day is higher than the start day correct the month
			nmonthend = endDay.getMonth();

			strLabelBegin = month[nmonthstart] + " " + startDay.getDate();
			strLabelEnd = month[nmonthend] + " " + endDay.getDate();

			nbegin = startDay.getTime();
			nend = endDay.getTime();
		}

		if(nscaling == WEEK) {
			String[] day = { context.getString(R.string.evnedex_gui_statstmsummary_short_sunday), 
						 	   context.getString(R.string.evnedex_gui_statstmsummary_short_monday), 
						 	   context.getString(R.string.evnedex_gui_statstmsummary_short_tuesday), 
						 	   context.getString(R.string.evnedex_gui_statstmsummary_short_wednesday), 
						 	   context.getString(R.string.evnedex_gui_statstmsummary_short_thursday), 
						 	   context.getString(R.string.evnedex_gui_statstmsummary_short_friday), 
						 	   context.getString(R.string.evnedex_gui_statstmsummary_short_saturday)};

			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching day[] at index minus
			// one.
			Calendar now = Calendar.getInstance();

			now.setTimeInMillis(arraymobilday[0][0]);
			int ndaystart = now.get(Calendar.DAY_OF_WEEK);
			// The range starts half a day before the first sample and ends six and a half days
			// after it, so seven points one day apart each get a half-day margin.
			nbegin = now.getTimeInMillis() - 12 * 60 * 60 * 1000;

			now.add(Calendar.WEEK_OF_YEAR, 1);
			int ndayend = now.get(Calendar.DAY_OF_WEEK);
			nend = now.getTimeInMillis() - 24 * 60 * 60 * 1000 + 12 * 60 * 60 * 1000;

			strLabelBegin = day[ndaystart-1]; 
			// Adding a week keeps the weekday, so the end label is the day before the start:
			// Monday (2) gives index 0, Sunday; Sunday (1) gives -1, which wraps to 6, Saturday.
			if(ndayend-2 < 0) ndayend +=7;
			strLabelEnd = day[ndayend-2];
		}
	}

	/**
	 * Extends the MO series from its last sample to the end of the period and leaves the final
	 * point in nEstimatedValue. DAY fits a line through the first and last samples, one point per
	 * hour up to hour 24. MONTH and WEEK use a slope of last minus first divided by the row count,
	 * which reaches the last sample at its own index.
	 */
	private static void calculateMoTrendline(long[][] arraymobilday) {
		
		double yendVal;
		double ymin = arraymobilday[0][1];
		double ymax = arraymobilday[arraymobilday.length-1][1];

		// n works out to ymin. For values 10..40 over 4 samples, inc = 7.5; the day view runs
		// through the last sample with a step of 10.
		double inc = (ymax - ymin)/arraymobilday.length;
		double n = ymax - (arraymobilday.length * inc);
		
		if(nscaling == DAY) {
			// For 10..40 over 4 samples, j runs from 3 to 24 and the estimate is 10 + 24 × 10 =
			// 250. With more than 25 rows the loop is skipped and nEstimatedValue keeps its
			// earlier value.
			for (int j = (arraymobilday.length-1); j < 25; j++) {
				yendVal = arraymobilday.length > 1 ? ymin + j * (ymax - ymin) / (arraymobilday.length - 1) : ymax;
				data3.add ((nbegin / 1000 + j*3600)*1000, yendVal);
				nEstimatedValue = yendVal;
			}
		}
		
		if(nscaling == MONTH) {
			// A single sample is treated as one day's amount: point z is z times it, so the
			// estimate is 31 times the value.
			if(arraymobilday.length == 1) {
				yendVal = ymax;
				for (int z = 0; z <= 31; z++) {
					data3.add ((nbegin / 1000 + z*86400)*1000, z*yendVal);
					nEstimatedValue = z*yendVal;
				}
			}
			else {
				// For 10..40 over 4 samples the points rise by 7.5 a day, from 40 at j 3 to 10 +
				// 31 × 7.5 = 242.5 at j 30.
				for (int j = (arraymobilday.length-1); j < 31; j++) {
					yendVal = (j+1)*inc + n;
					data3.add ((nbegin / 1000 + j*86400)*1000, yendVal);
					nEstimatedValue = yendVal;
				}		
			}
		}
		
		if(nscaling == WEEK) {
			if(arraymobilday.length == 1) {
				yendVal = ymax;
				for (int z = 0; z <= 7; z++) {
					// The half day added here cancels the half day that nbegin sits before the
					// first sample, so point z lands z days after it.
					data3.add ((nbegin / 1000 + z*86400)*1000 + 12*60*60*1000, z*yendVal);
					nEstimatedValue = z*yendVal;
				}	
			}
			else {
				// For 10..40 over 4 samples the estimate is 10 + 7 × 7.5 = 62.5.
				for (int j = (arraymobilday.length-1); j < 7; j++) {
					yendVal = (j+1)*inc + n;
					data3.add ((nbegin / 1000 + j*86400)*1000 + 12*60*60*1000, yendVal);
					nEstimatedValue = yendVal;
				}		
			}
		}
		strEstimatedString = Tools.formattedDuration(nEstimatedValue);
	}
	
	// Castbyte2mByte; cast byte input to mByte
	private static double castByte2MByte (long arrayday) {
		double arraydoubleday;
		
		arraydoubleday = (double)arrayday/(double)(1024*1024);
		
		return arraydoubleday;
	}
	
	// addSeriesRenderer
	private static void addSeriesRenderer() {
		// Define the Series you would add, pay attention i is increased by each call.
		types = new String[dataset.getSeriesCount()];
		// i counts renderers, testing the same fields in the same order as getDataSets, so
		// renderer i and types[i] match series i. A mismatch would leave a series without a
		// renderer or run past the end of types.
		int i = 0;
		
		if(grid_top != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = LineChart.TYPE;
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
		
		if(grid_right != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = LineChart.TYPE;
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
		
		// LineChart for the month view
		if(nscaling == MONTH) {
			// The month view draws both call series as filled lines; day and week views use bars
			// in the same colors.
			if (data1 != null) { 
				//data1
				xysr = new XYSeriesRenderer();
				xysr.setColor(evnedex_cyan);
				types[i] = LineChart.TYPE;
				XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
				fill.setColor(evnedex_cyan);
				xysr.addFillOutsideLine(fill);
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}
			
			if(data2 != null) {
				//data2
				xysr = new XYSeriesRenderer();
				xysr.setColor(evnedex_gold); 
				types[i] = LineChart.TYPE;
				XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
				fill.setColor(evnedex_gold);
				xysr.addFillOutsideLine(fill);
				// The gold fill fades to black toward nyscalemax, the top of the y axis.
				xysr.setGradientEnabled(true);
				xysr.setGradientStart(0, evnedex_gold);
				xysr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}
		}
		else{
			// SimpleBarChart for SeriesLabel1
			if (data1 != null) {
				//Series label1 indicator
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(evnedex_cyan);
				types[i] = BarChart.TYPE;
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
		
			if(data2 != null) {
			//Series label2 indicator
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(evnedex_gold);
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, evnedex_gold);
				ssr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				types[i] = BarChart.TYPE;
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
		}
		
		data3 = null;
		// SimpleBarChart for trend series
		if (data3 != null) {
			if(nscaling == MONTH) {
				//trendline
				xysr = new XYSeriesRenderer();
				xysr.setColor(evnedex_gold);
				types[i] = LineChart.TYPE;
				xysr.setLineWidth(1.5f);
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}
			else {
				//trendbar
				ssr = new SimpleSeriesRenderer();					
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, evnedex_gold);
				ssr.setGradientStop(nEstimatedValue, Color.parseColor("#000000"));
				types[i] = BarChart.TYPE;
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
		}
		
		// Markers are gold and cyan at the computed values and gray at a fixed markerpoint.
		if(mrkr1 != null) {
			// Line for the estimate marker
						xysr = new XYSeriesRenderer();
						if(markerpoint == 0.0f) { 
							xysr.setColor(evnedex_gold);
						}
						else {
							xysr.setColor(Color.GRAY);
						}
						types[i] = LineChart.TYPE;
						renderer.addSeriesRenderer(i, xysr);
						i++;
		}
		
		if(mrkr2 != null) {
			xysr = new XYSeriesRenderer();
			if(markerpoint == 0.0f) {
				xysr.setColor(evnedex_cyan);
			}
			else {
				xysr.setColor(Color.GRAY);
			}
			types[i] = LineChart.TYPE;
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
	}
	
	// Get dataset
	private static XYMultipleSeriesDataset getDataSets() {
		
		// The order here fixes the index that each renderer in addSeriesRenderer must use: the two
		// grid lines, data1, data2, then the markers.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		
		dataset.addSeries(grid_top);
		dataset.addSeries(grid_right);
		
		if(data1 != null) {
			dataset.addSeries(data1);
		}
		
		if(data2 != null) {
			dataset.addSeries(data2);
		}
		data3 = null;
		if(data3 != null) {
			dataset.addSeries(data3);
		}

		if(mrkr1 != null) {
			dataset.addSeries(mrkr1);
		}
		
		if(mrkr2 != null) {
			dataset.addSeries(mrkr2);
		}
		
		return dataset;
	}
	
	// Get marker
	private static XYSeries getMarker(String markername, long nxscalemax, double nEstimatedValue2) {
		
		// A flat line at the given y from x 0 to the axis end. x 0 lies left of the visible range,
		// which starts at nxscalemin, so the line spans the full plot width.
		XYSeries mrkr = new XYSeries(markername);
		mrkr.add(0, nEstimatedValue2);
		mrkr.add(nxscalemax, nEstimatedValue2);
		
		return mrkr;
	}
	
	// Define chart grid
	private static void defineGrid() {
		
		// Both lines top out at 99% of nyscalemax, e.g. 891 for a maximum of 900; the right line
		// leans one millisecond left of vertical.
		grid_top = new XYSeries("top");
		grid_right = new XYSeries("right");
		
		grid_top.add(0, nyscalemax*0.99);
		grid_top.add(nxscalemax, nyscalemax*0.99);
		
		grid_right.add(nxscalemax, 0);
		grid_right.add(nxscalemax-1, nyscalemax*0.99);
	}
	
	/**
	 * Fixes both axes to the period and the value range, turns off zoom and pan, and hides numeric
	 * axis labels with setXLabels(0) and setYLabels(0), so only the text labels from addYLabels
	 * appear.
	 */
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
		// Margins follow achartengine's top, left, bottom, right order.
		renderer.setMargins(new int[] { 0, 20, 0, 25});
		renderer.setMarginsColor(Color.BLACK);
		
		renderer.setShowGrid(false);

		renderer.setShowLegend(false);
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		renderer.setShowAxes(true);
		renderer.setBarSpacing(0.25);
		
		renderer.setZoomButtonsVisible(false);

		renderer.setShowCustomTextGrid(false);
	}
	
	/**
	 * Puts the marker values as text labels on the y axis: the estimate with its localized suffix
	 * and the MT total, or the fixed markerpoint in gray. The duration texts need getData and
	 * calculateMoTrendline to have run.
	 */
	public static void addYLabels() {

		renderer.setLabelsTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_total_textSize));
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		
		if(markerpoint == 0.0f) {
			if(mrkr1 != null) {
				renderer.addYTextLabel(nEstimatedValue," " + strEstimatedString + " " + strEstimatedStringSubstring); 
				renderer.setYLabelsColor(0, nlabelcolor);
			}
			// When both directions are chosen, mrkr2 is null, so only the estimate label appears.
			if(mrkr2 != null) {
				renderer.addYTextLabel(ymaxmtday," " + Tools.formattedDuration(ymaxmtday));
				renderer.setYLabelsColor(0, nlabelcolor);
			}
		}
		else {
			if(mrkr1 != null) {
				renderer.addYTextLabel(markerpoint," " + Tools.formattedDuration(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
			if(mrkr2 != null) {
				renderer.addYTextLabel(markerpoint," " + Tools.formattedDuration(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
		}
		
		renderer.setChartTitleTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_rx_tx_textSize));
		// The chart title carries the padded swipe hint from translateStrings.
		renderer.setChartTitle(strSwipe);
	}	
	
	// Round a double variable
	public static double roundScale2(double d){
		return Math.rint(d*100)/100;
	}
}
