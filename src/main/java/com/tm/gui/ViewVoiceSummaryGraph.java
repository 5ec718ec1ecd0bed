/*
 * Turns cumulative MT and MO call-duration samples into an achartengine combined chart for a day,
 * month or week view. getGraph drives a fixed pipeline. It reads the two value arrays into series
 * and fixes the x range from the first sample. It sets the y range from the totals and a
 * straight-line MO projection, then drops series according to the MT/MO choice. Last it builds
 * grid lines, markers, the dataset and one renderer per series. Every step passes its results
 * through static fields, so each call overwrites the previous chart's state and the steps must run
 * in the order getGraph uses.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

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

/**
 * There are no instances: all state is static, so a second getGraph call replaces everything the
 * first one set, and formatted totals are left in public static strings afterwards.
 */
public class ViewVoiceSummaryGraph {

    private static final String TAG = "RO.Monitor.ViewVoiceSummaryGraph";

    /**
     * Chart title with a swipe hint; only month and week views assign it, so a day view keeps
     * whatever an earlier call left, initially null.
     */
    public static String strSwipe;
    
    /**
     * Values of the scaling argument: 0 day, 1 month, 2 week; the methods compare nscaling against
     * the literals rather than against these fields.
     */
    public static int DAY = 0, MONTH = 1, WEEK = 2;

    public static boolean MTENABLED = true, MOENABLED = true;

    public static boolean MTDISABLED = false, MODISABLED = false;

    /**
     * Colour of the Y text labels; enableSeriesAccordingToChoices sets it, and it stays as before
     * when neither MT nor MO is chosen.
     */
    private static String strlabelcolor = "#db8d14";

    // fields which define the scale of the x and y axis
    private static long nbegin, nend, nxscalemin, nxscalemax;

    /**
     * nyscalemax is the top of the y axis; ymaxmtday is the last cumulative MT value, which is the
     * MT total for the period.
     */
    private static double nyscalemax, ymaxmtday;

    private static int nscaling;

    private static boolean mt, mo;

    /**
     * Y value of a user-chosen marker; 0 means the computed markers (MO estimate and MT total) are
     * drawn instead.
     */
    private static float markerpoint;
    
    private static double newappoffset;

    public static String strLabelBegin = null, strLabelEnd = null;

    /**
     * Projected MO total at the end of the period, the last trendline value; it is static and
     * never reset, so it keeps the previous call's value when the trendline loop adds no points.
     */
    private static double nEstimatedValue = 0;

    private static String strEstimatedString = null;
    
    private static String strEstimatedStringSubstring;

    private static Context context;

    /**
     * Formatted durations filled by getSummary: period totals, and the increase of the last sample
     * over the one before it.
     */
    public static String moToday, usedMtCalls, mtToday, sumMtCalls,
            sumMoCalls;

    public static String estimatedMoCalls;

    private static XYMultipleSeriesDataset dataset;

    private static XYMultipleSeriesRenderer renderer;
    private static SimpleSeriesRenderer ssr;
    /**
     * Chart type for each dataset series, by the same index as the series; sized and filled in
     * addSeriesRenderer.
     */
    private static String[] types;
    private static XYSeriesRenderer xysr;
    /**
     * data1 is MT (plus MO when MO is also shown), data2 MO, data3 the MO trendline; grid_top and
     * grid_right are border lines, mrkr1 and mrkr2 horizontal marker lines.
     */
    private static XYSeries data1, data2, data3, grid_top, grid_right, mrkr1,
            mrkr2;

    /**
     * stats must hold "Series_0" (MO) and "Series_1" (MT) tables whose "values" entry is a
     * long[][] of {timestamp in ms, cumulative value} rows, and the MO array must be at least as
     * long as the MT one. scaling picks the view (0 day, 1 month, 2 week); marker 0 asks for the
     * computed markers.
     */
    public static GraphicalView getGraph(Context ctx, Hashtable<String,Hashtable<String,Object>> stats, int scaling,
            boolean showMt, boolean showMo, float marker) {

        nscaling = scaling;
        mt = showMt;
        mo = showMo;

        markerpoint = marker;

        context = ctx;

        translateStrings();

        getData(stats);

        // Computed markers sit at the projected MO total and at the MT total; a nonzero marker
        // puts both lines at that one value.
        if (markerpoint == 0) {
            mrkr1 = getMarker("estimate", nxscalemax, nEstimatedValue);
            mrkr2 = getMarker("mtsum", nxscalemax, ymaxmtday);
        } else {
            mrkr1 = getMarker("estimate", nxscalemax, markerpoint);
            mrkr2 = getMarker("mtsum", nxscalemax, markerpoint);
        }

        // Must run after the markers exist, since it nulls some of them, and before defineGrid,
        // because it can change nyscalemax, which the grid lines read.
        enableSeriesAccordingToChoices();

        defineGrid();

        // The dataset must be built before addSeriesRenderer, which sizes types from its series
        // count and adds renderers at matching indices.
        dataset = getDataSets();
        renderer = new XYMultipleSeriesRenderer();

        configureRenderer();

        addYLabels();

        addSeriesRenderer();

        return ChartFactory.getCombinedXYChartView(context, dataset,
                renderer, types);

    }

    /**
     * Drops the series and markers that the chosen view does not show and rescales y to fit what
     * remains; when both flags are false nothing changes here.
     */
    private static void enableSeriesAccordingToChoices() {
        // MT only: data1 then holds plain MT, so the y max becomes 1.5 times the MT total, e.g.
        // 600 gives 900.
        if (mt == true && mo == false) {
            // disable moCalls on y axis rescale
            mrkr1 = null;
            data2 = null; // both on empty, when mtCalls is clicked
            // estimated disappearing, without Mo data
            data3 = null;
            
            // rescale y axis
            nyscalemax = ymaxmtday * 1.5;
           
            // different marker and label color
            strlabelcolor = "#708090";
        }
        // MO only: the y max is 1.5 times the projected MO total, leaving room above the estimate
        // marker.
        if (mt == false && mo == true) {
            // disable mtCalls on y axis rescale
            mrkr2 = null;
            data1 = null; // both on empty, when moCalls is clicked
            // rescale the y axis
            nyscalemax = nEstimatedValue * 1.5;
            
            strlabelcolor = "#db8d14";
        }
        // Both shown: data1 holds MT+MO, and the y max from getData, (estimate + MT total) * 1.5,
        // stays.
        if (mt == true && mo == true) {
            // disable mtCalls on y axis rescale
            mrkr2 = null;
            strlabelcolor = "#db8d14";

        }

    }

    /**
     * Sets strSwipe only for month (arrow right, towards week) and week (arrow left, towards
     * month).
     */
    private static void translateStrings() {

        strEstimatedStringSubstring = context.getString(R.string.evnedex_gui_statstmsummary_estimated);

        String swipeInfo;

        if (nscaling == 1) {
            swipeInfo = context.getString(R.string.evnedex_gui_statstmsummary_swipetoweekview)
                    + " →";// Swipe to week view
            strSwipe = stringformatter(swipeInfo, 60);
        }
        if (nscaling == 2) {
            swipeInfo = "←" + " "
                    + context.getString(R.string.evnedex_gui_statstmsummary_swipetomonthview);// Swipe to month view
            strSwipe = stringformatter(swipeInfo, 60);
        }

    }

    /**
     * Left-pads with spaces until the length exceeds nOffset, so the text ends at a fixed width: a
     * 20-character hint with nOffset 60 becomes 61 characters. Text already longer than nOffset
     * comes back unchanged.
     */
    private static String stringformatter(String swipeInfo, int nOffset) {
        String strFormatted = "";
        strFormatted = strFormatted + swipeInfo;
        // while loop for padding blanks if necessary
        while (strFormatted.length() <= nOffset) {
            strFormatted = " " + strFormatted;
            }

        return strFormatted;
    }

    /**
     * Fills the series and scale fields from the stats table. Any exception, such as a missing key
     * or an empty array, is only logged; the later steps are then skipped and the scale fields
     * keep their values from an earlier call.
     */
    private static void getData(Hashtable<String,Hashtable<String,Object>> stats) {

        try {
            data1 = new XYSeries("MT Calls");
            data2 = new XYSeries("MO Calls");
            data3 = new XYSeries("Trendline");

            long[][] arraymtday = (long[][])stats.get("Series_1").get("values"), arraymoday = ((long[][])stats.get("Series_0").get("values"));

            int j;

            // In MT-only mode data2 is filled too, but enableSeriesAccordingToChoices drops it
            // afterwards.
            if (mt == true && mo == false) {
                for (j = 0; j < arraymtday.length; j++) {
                    
                    // add elements to mt, mo series

                    data1.add(arraymtday[j][0], arraymtday[j][1]);
                    data2.add(arraymoday[j][0], arraymoday[j][1]);

                }
            } else {
                // Otherwise the MT series is stacked on MO: MT 30 and MO 50 at one timestamp give
                // points 80 and 50.
                for (j = 0; j < arraymtday.length; j++) {

                    // add elements to mt, mo series
                    data1.add(arraymtday[j][0], arraymtday[j][1]
                            + arraymoday[j][1]);
                    data2.add(arraymoday[j][0], arraymoday[j][1]);

                }

            }
            // Values are cumulative, so the last row holds the period total.
            ymaxmtday = arraymtday[arraymtday.length - 1][1];

            final double ymaxmoday = arraymoday[arraymoday.length - 1][1];

            // get the labels of xscale according to nscale rate
            scaleXAxis(arraymoday);

            // Must follow scaleXAxis, because the trendline points are placed relative to nbegin.
            calculateMoTrendline(arraymoday);

            nxscalemax = nend;
            nxscalemin = nbegin;
            // The initial y max leaves 50% headroom over estimate plus MT total, e.g. 400 and 200
            // give 900.
            nyscalemax = (nEstimatedValue + ymaxmtday) * 1.5;

            getSummary(arraymtday, arraymoday, ymaxmoday);

        } catch (Exception e) {
            LOG.stackTrace(TAG, e);
        }

    }


    /**
     * Period totals are the last cumulative values. Today's amount is the difference of the last
     * two samples, e.g. 250 after 100 gives 150, or the single value when there is only one
     * sample.
     */
    private static void getSummary(long[][] arraymtday, long[][] arraymoday,
            double ymaxmoday) {

        sumMoCalls = "" + Tools.formattedDuration(ymaxmoday);

        sumMtCalls = "" + Tools.formattedDuration(ymaxmtday);
        // find mtCalls/today
        if (arraymtday.length == 1) {
            mtToday = Tools
                    .formattedDuration(arraymtday[arraymtday.length - 1][1]);
        } else {
            mtToday = Tools.formattedDuration(arraymtday[arraymtday.length - 1][1]
                    - arraymtday[arraymtday.length - 2][1]); // Mt of today!
        }

        // find moCalls/today
        if (arraymoday.length == 1) {
            moToday = Tools.formattedDuration(arraymoday[arraymoday.length - 1][1]);
        } else {
            moToday = Tools.formattedDuration(arraymoday[arraymoday.length - 1][1]
                    - arraymoday[arraymoday.length - 2][1]); // Mo of today!
        }

    }

    /**
     * Sets nbegin and nend in ms plus the two end labels; the day view covers the current date,
     * while month and week start at the first sample.
     */
    private static void scaleXAxis(long[][] arraymobilday) {

        // Scale the label from properties according to selection
        Date startDay = new Date(); // for todays values
        Date endDay = new Date(); // for todays values

        // create label for 0:00 to 23:59

        if (nscaling == 0) {

            // Day view spans 00:00:00 to 23:59:59 of the current date; minutes are not
            // zero-padded, so the labels read 0:0 and 23:59.
            startDay.setHours(0);
            startDay.setMinutes(0);
            startDay.setSeconds(0);
            endDay.setHours(23);
            endDay.setMinutes(59);
            endDay.setSeconds(59);

            strLabelBegin = startDay.getHours() + ":"
                    + startDay.getMinutes();
            strLabelEnd = endDay.getHours() + ":"
                    + endDay.getMinutes();
            nbegin = startDay.getTime();
            nend = endDay.getTime();

        }
        // create label for a month
        if (nscaling == 1) {
            String[] month = new String[] {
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
            // getMonth is 0-based, matching the order of the month array.
            int nmonthstart = 0, nmonthend = 0;
            startDay.setTime(arraymobilday[0][0]);

            nmonthstart = startDay.getMonth();

            // end of the period: the day before the same date in the next month
            endDay.setTime(startDay.getTime());
            // Moving to day 1 before changing the month keeps setMonth from overflowing out of a
            // long month. setDate(start - 1) then gives the day before the same date next month,
            // e.g. Mar 15 to Apr 14. A start on the 1st makes setDate(0) fall back to the last day
            // of the start month, e.g. Jan 1 to Jan 31.
            endDay.setDate(1);
            endDay.setMonth(nmonthstart + 1);
            endDay.setDate(startDay.getDate() - 1);
            if (endDay.getDate() > startDay.getDate()) {
                endDay.setMonth(nmonthstart);
            }
            nmonthend = endDay.getMonth();
            strLabelBegin = month[nmonthstart] + " "
                    + startDay.getDate();
            strLabelEnd = month[nmonthend] + " "
                    + endDay.getDate();

            nbegin = startDay.getTime();
            nend = endDay.getTime();

        }
        // create label for a week
        if (nscaling == 2) {
            String[] day = new String[] {
                    context.getString(R.string.evnedex_gui_statstmsummary_short_sunday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_monday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_tuesday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_wednesday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_thursday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_friday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_saturday) };
            int ndaystart = 0, ndayend = 0;
            Calendar now = Calendar.getInstance();

            now.setTimeInMillis(arraymobilday[0][0]);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
            // day array.
            ndaystart = now.get(Calendar.DAY_OF_WEEK);;
            // 43200000 ms is 12 hours, so the week view starts half a day before the first sample.
            nbegin = now.getTimeInMillis() - 43200000; // set
                                                       // middle
                                                       // -12h
                                                       // for
                                                       // start
            now.add(Calendar.WEEK_OF_YEAR, 1);

            ndayend = now.get(Calendar.DAY_OF_WEEK);

            // nend is the first sample plus 7 days, minus 1 day, plus 12 h, i.e. 6.5 days after
            // it, so the axis spans exactly seven days.
            nend = now.getTimeInMillis() - 86400000 + 43200000; // =+12h;
            // 86400000msec
            // = 1 day

            strLabelBegin = day[ndaystart - 1];
            // A week later the weekday equals the start weekday, and the end label shows the
            // weekday before it, wrapping Sunday (1) to Saturday; e.g. a Wednesday start (4) gives
            // day[2], Tuesday.
            if (ndayend - 2 < 0) {
                ndayend = 7 + ndayend;
            }
            strLabelEnd = day[ndayend - 2];

        }
    }

    /**
     * Extends the cumulative MO values to the end of the period, leaving the last projected value
     * in nEstimatedValue and its text in strEstimatedString. Each loop starts at the last sample's
     * slot, so it adds nothing when the array already reaches the loop bound.
     */
    private static void calculateMoTrendline(long[][] arraymobilday) {

        double yendVal;

        int z;

        double ymin = arraymobilday[0][1];
        double ymax = arraymobilday[(arraymobilday.length - 1)][1];

        // Straight line from the first to the last cumulative value: n works out to ymin.
        // Example: first 100, last 400, 3 samples gives inc 100. In day mode the line runs
        // through the last sample: 400 at j=2, up to 3700 at j=24.
        double inc = ((ymax - ymin) / arraymobilday.length);

        double n = ymax - (arraymobilday.length * inc);
        double n2;

        if (nscaling == 0) { // add values till 23:59

            // Day view: point j goes at nbegin + j hours, on the line through the first and last
            // values; a single sample gives a flat line at its value.
            for (int j = arraymobilday.length - 1; j < 25; j++) {

                yendVal = arraymobilday.length > 1 ? ymin + j * (ymax - ymin) / (arraymobilday.length - 1) : ymax;

                data3.add((nbegin / 1000 + j * 3600) * 1000, yendVal);
                nEstimatedValue = yendVal;

            }

        }

        // check the last value add values with constant increasing rate till end
        // of the month

        if (nscaling == 1) {
            // A single month sample is treated as one day's amount: point z is z times it, so the
            // estimate is 31 times the value.
            if (arraymobilday.length == 1) {

                n2 = ymax;
                for (z = 0; z <= 31; z++) {

                    data3.add((nbegin / 1000 + 86400 * z) * 1000, z * n2);
                    nEstimatedValue = z * n2;

                }

            }
            else { // there is at least two different values of MO
                // Point j goes at nbegin + j days with value ymin + (j + 1) * inc; with the
                // 100/400/3-sample example this gives 400 at j = 2 and 3200 at j = 30.
                for (int j = arraymobilday.length - 1; j < 31; j++) {

                    yendVal = ((j + 1) * inc) + n;

                    data3.add((nbegin / 1000 + 86400 * j) * 1000, yendVal);
                    nEstimatedValue = yendVal;

                }

            }

        }

        if (nscaling == 2) {

            // Week view works like month over seven days; the +12 h on x cancels the -12 h in
            // nbegin. One sample gives an estimate of 7 times its value; the 100/400 example ends
            // at 800 for j = 6.
            if (arraymobilday.length == 1) {

                n2 = ymax;
                for (z = 0; z <= 7; z++) {

                    data3.add(((nbegin / 1000 + 86400 * z) * 1000) + 43200000,
                            z * n2);
                    nEstimatedValue = z * n2;

                }
            } else {
                // add values till 6d+12h first
                for (int j = arraymobilday.length - 1; j < 7; j++) {

                    yendVal = ((j + 1) * inc) + n;

                    data3.add(((nbegin / 1000 + 86400 * j) * 1000) + 43200000,
                            yendVal);
                    nEstimatedValue = yendVal;
                    
                }

            }

        }

        strEstimatedString = Tools.formattedDuration(nEstimatedValue);

    }

    /**
     * Divides by 1024 * 1024, e.g. 2097152 gives 2.0.
     */
    private static double castByte2MByte(long arrayday) {

        final double arraydoubleday = (arrayday / ((double) 1024 * 1024));

        return arraydoubleday;

    }

    // code block for setting the graph basics
    private static void addSeriesRenderer() {
        // Renderers get the same index i and the same order in which getDataSets adds series: grid
        // lines, data1, data2, then markers. Changing one order without the other attaches colours
        // and chart types to the wrong series.
        types = new String[dataset.getSeriesCount()];

        int i = 0;
        if (grid_top != null) {

            xysr = new XYSeriesRenderer();
            xysr.setColor(Color.GRAY);
            types[i] = LineChart.TYPE;
            renderer.addSeriesRenderer(i, xysr);
            ++i;
        }
        if (grid_right != null) {
            xysr = new XYSeriesRenderer();
            xysr.setColor(Color.GRAY);
            types[i] = LineChart.TYPE;
            renderer.addSeriesRenderer(i, xysr);
            ++i;
        }
        if (nscaling == 1) // month use only fill below, because markers with bar will get often
            // upper marginArea and not visible
        {
            if (data1 != null) { // MTCALL series "Monthly Stats"

                xysr = new XYSeriesRenderer();
                xysr.setColor(Color.parseColor("#708090"));
                types[i] = LineChart.TYPE;

                xysr.setFillBelowLine(true);
                xysr.setFillBelowLineColor(Color.parseColor("#708090"));
                renderer.addSeriesRenderer(i, xysr);

                ++i;
            }
            if (data2 != null) { // mocall series

                xysr = new XYSeriesRenderer();
                xysr.setColor(Color.parseColor("#db8d14"));
                types[i] = LineChart.TYPE;
                xysr.setFillBelowLine(true);
                xysr.setFillBelowLineColor(Color.parseColor("#db8d14"));

                // The MO fill fades from orange at 0 to black at the top of the y axis.
                xysr.setGradientEnabled(true);
                xysr.setGradientStart(0, Color.parseColor("#db8d14"));
                xysr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
                renderer.addSeriesRenderer(i, xysr);

                ++i;
            }
        } else {

            if (data1 != null) {

                ssr = new SimpleSeriesRenderer();
                ssr.setColor(Color.parseColor("#708090"));
                types[i] = BarChart.TYPE;
                renderer.addSeriesRenderer(i, ssr);

                ++i;
            }
            if (data2 != null) { // mocall series

                ssr = new SimpleSeriesRenderer();
                ssr.setColor(Color.parseColor("#db8d14"));

                ssr.setGradientEnabled(true);

                ssr.setGradientStart(0, Color.parseColor("#db8d14"));
                ssr.setGradientStop(nyscalemax, Color.parseColor("#000000"));

                types[i] = BarChart.TYPE;
                renderer.addSeriesRenderer(i, ssr);

                ++i;
            }

        }

        data3 = null;
        if (data3 != null) {
            if (nscaling == 1) // month use only fill below, because markers
                                // with
            // bar will get often upper marginArea and not visible
            {

                xysr = new XYSeriesRenderer();

                xysr.setColor(Color.parseColor("#db8d14"));
                types[i] = LineChart.TYPE;
                xysr.setLineWidth(1.5f);
                renderer.addSeriesRenderer(i, xysr);

                ++i;
            } else { // for day and week

                ssr = new SimpleSeriesRenderer();

                ssr.setGradientEnabled(true);
                ssr.setGradientStart(0, Color.parseColor("#db8d14"));
                ssr.setGradientStop(nEstimatedValue, Color.parseColor("#000000"));
                types[i] = BarChart.TYPE;
                renderer.addSeriesRenderer(i, ssr);

                ++i;

            }

        }

        // Marker lines take the series colours for computed markers and grey for a user-chosen
        // marker.
        if (mrkr1 != null) {

            xysr = new XYSeriesRenderer();
            if (markerpoint == 0) {
                xysr.setColor(Color.parseColor("#db8d14"));
            } else {
                xysr.setColor(Color.GRAY);
            }
            types[i] = LineChart.TYPE;
            renderer.addSeriesRenderer(i, xysr);

            ++i;
        }
        if (mrkr2 != null) {

            xysr = new XYSeriesRenderer();
            if (markerpoint == 0) {
                xysr.setColor(Color.parseColor("#708090"));
            } else {
                xysr.setColor(Color.GRAY);
            }
            types[i] = LineChart.TYPE;

            renderer.addSeriesRenderer(i, xysr);

            ++i;
        }

    }

    private static XYMultipleSeriesDataset getDataSets() {

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // Both grid lines are always added first, which addSeriesRenderer relies on when it starts
        // its indices.
        dataset.addSeries(grid_top);
        dataset.addSeries(grid_right);

        // add the current data!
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

        return dataset;
    }

    /**
     * A horizontal line at the marker value from x = 0 to the right edge; with timestamps
     * nxscalemin lies far above 0, so the line crosses the whole visible range.
     */
    private static XYSeries getMarker(String markername, long nxscalemax,
            double marker) {
        XYSeries mrkr = new XYSeries(markername);

        mrkr.add(0, marker);
        mrkr.add(nxscalemax, marker);
        return mrkr;
    }

    /**
     * Reads nyscalemax, so it must run after the last y rescale. It draws a top border at 99% of
     * the y max and a near-vertical right border ending at nxscalemax.
     */
    private static void defineGrid() {

        // define LINES
        grid_top = new XYSeries("top");
        grid_right = new XYSeries("right");

        grid_top.add(0, nyscalemax * 0.99);
        grid_top.add(nxscalemax, nyscalemax * 0.99);

        grid_right.add(nxscalemax, 0);
        grid_right.add(nxscalemax - 1, nyscalemax * 0.99);
    }

    /**
     * Requires getGraph to have created renderer first. The y axis always starts at 0, and
     * built-in axis labels are switched off, so the only Y labels are the text labels from
     * addYLabels.
     */
    public static void configureRenderer() {

        // Set the axis
        renderer.setXAxisMin(nxscalemin);
        renderer.setXAxisMax(nxscalemax);
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(nyscalemax);

        renderer.setAxesColor(Color.GRAY);

        renderer.setLabelsColor(Color.parseColor("#525252"));

        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);
        renderer.setClickEnabled(true);

        // we have x for strings from top and bottom
        renderer.setMargins(new int[] { 0, 20, 0, 25 });

        renderer.setMarginsColor(Color.BLACK);

        // hide not neccessary views
        renderer.setShowGrid(false);
        renderer.setShowLegend(false);

        // hide x and y labels, show border
        renderer.setXLabels(0);
        renderer.setYLabels(0);

        renderer.setShowAxes(true);

        // space between bars
        renderer.setBarSpacing(0.25);

        // hide zoom buttons
        renderer.setZoomButtonsVisible(false);

        renderer.setShowCustomTextGrid(false);
        renderer.setTextTypeface("italic", 15);

    }

    /**
     * Adds a Y text label at the height of each remaining marker. Both labels use Y scale 0, so
     * whichever colour is set last applies to both; when MT and MO are both shown only the
     * estimate marker remains.
     */
    public static void addYLabels() {
        // Show y labels
        renderer.setLabelsTextSize(context.getResources()
                .getDimensionPixelSize(R.dimen.ROcfg_appView_total_textSize));
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        if (markerpoint == 0) {
            if (mrkr1 != null) {
                renderer.addYTextLabel(nEstimatedValue, " " + strEstimatedString + " " + strEstimatedStringSubstring);                
                renderer.setYLabelsColor(0, Color.parseColor(strlabelcolor));

            }
            if (mrkr2 != null) {
                renderer.addYTextLabel(ymaxmtday, " "
                        + Tools.formattedDuration(ymaxmtday));
                                
                renderer.setYLabelsColor(0, Color.parseColor(strlabelcolor));

            }
        } else { // show grey markers

            if (mrkr1 != null) {

                renderer.addYTextLabel(markerpoint,
                        " " + Tools.formattedDuration(markerpoint));
                renderer.setYLabelsColor(0, Color.GRAY);

            }
            if (mrkr2 != null) {

                renderer.addYTextLabel(markerpoint,
                        " " + Tools.formattedDuration(markerpoint));
                
                renderer.setYLabelsColor(0, Color.GRAY);

            }

        }

        // set the strings strSwipe
        renderer.setChartTitleTextSize(context.getResources()
                .getDimensionPixelSize(R.dimen.ROcfg_appView_rx_tx_textSize));
        renderer.setChartTitle(strSwipe);

    }

    /**
     * Rounds to two decimals with Math.rint, which breaks ties to the even value: 3.14159 gives
     * 3.14, and 0.125 gives 0.12.
     */
    public static double roundScale2(double d) {
        return Math.rint(d * 100) / 100;
    }

}
