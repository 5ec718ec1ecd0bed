/*
 * Builds an achartengine combined chart of cumulative received and sent SMS counts for a day, week
 * or month view, and fills public static strings with totals, today's counts and axis labels.
 * getGraph is the only entry point and runs a fixed sequence: it loads colours and strings, turns
 * the stats tables into series and axis bounds, builds horizontal marker lines, drops the series
 * excluded by the mt/mo choices, adds border lines, then builds a dataset and a renderer whose
 * per-series entries must match index for index. Each step reads static fields written by the step
 * before, so the order inside getGraph matters, and every call overwrites the previous call's
 * results.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.text.DecimalFormat;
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
 * Graph implementation for SMS usage statistics
 */
public class UsageSMSSummaryGraph
{

	/** Tag for logging */
	private static final String TAG = "RO.Monitor." + UsageSMSSummaryGraph.class.getSimpleName();

    /**
     * Set at the start of getGraph; every string, colour and dimension lookup below needs it to be
     * set first.
     */
    private static Context context;

    /**
     * Scaling codes compared against nscaling; each one selects the axis range, the end labels and
     * the trendline length.
     */
    public	 static int DAY = 0;
    public	 static int MONTH = 1;
    public	 static int WEEK = 2;

    public	 static boolean SERIES1_ENABLED = true;
    public	 static boolean SERIES2_ENABLED = true;
    public	 static boolean SERIES1_DISABLED = false;
    public	 static boolean SERIES2_DISABLED = false;

    public static String usedMtCalls;
    public static String estimatedMoCalls;
    public static String sumSMSSent;
    public static String sumSMSReceived;
    public static String smsReceivedToday;
    public static String smsSentToday;
    public static String strSwipe;

    /**
     * End-of-axis labels written by scaleXAxis; public so callers can read them after getGraph
     * returns.
     */
    public static String strLabelBegin=null;
    public static String strLabelEnd=null;

    /**
     * Last projected sent count from the trendline; used for the estimate marker height, its Y
     * label and the y-axis maximum.
     */
    private static double nEstimatedValue=0;
    private static String strEstimatedString=null;
    private static String strEstimatedStringSubstring=null;
    private static String [] types;

    /**
     * Visible x range in epoch milliseconds, computed by scaleXAxis for the chosen scaling.
     */
    private static long nbegin;
    private static long nend;

    /**
     * Copies of nbegin and nend that the axis bounds, the border lines and the markers use.
     */
    private static long nxscalemax;
    private static long nxscalemin;

    private static int nlabelcolor;

    private static XYSeries data1;
    private static XYSeries data2;
    private static XYSeries data3;

    /**
     * Latest cumulative received count; sets the height of the mtsum marker and its label.
     */
    private static double ymaxmtday;
    /**
     * Y-axis maximum; getData sets it from both counts, and enableSeriesAccordingToChoices may
     * replace it.
     */
    private static double nyscalemax;

    private static SimpleSeriesRenderer ssr;
    private static XYSeriesRenderer xysr;
    private static XYMultipleSeriesDataset dataset;
    private static XYMultipleSeriesRenderer renderer;

    private static boolean mt;
    private static boolean mo;
    /**
     * When non-zero, both markers sit at this fixed height and are drawn gray instead of at the
     * computed values.
     */
    private static float markerpoint;
    private static int nscaling;
    private static XYSeries mrkr1;
    private static XYSeries mrkr2;

    /**
     * Border lines along the top and the right edge of the plot, always added to the dataset.
     */
    private static XYSeries grid_top;
    private static XYSeries grid_right;

    static DecimalFormat df;

    static int evnedex_gold;
    static int evnedex_cyan;

    private static double newappoffset;

    /**
     * Builds the combined chart view for the given SMS statistics
     *
     * @return the chart view
     */
    public static GraphicalView getGraph(Hashtable<String, Hashtable<String, Object>> stats, int _nscaling, boolean _mt, boolean _mo, float _markerpoint)
    {

        // Whole-number format used for the estimate text and the received-count label.
        df = new DecimalFormat("0");
        nscaling = _nscaling;
        mt= _mt;
        mo= _mo;
        markerpoint=_markerpoint;

        context = TMCoreMediator.getAppContext();
        evnedex_gold =  context.getResources().getColor(R.color.evnedex_gold);
        evnedex_cyan =  context.getResources().getColor(R.color.evnedex_cyan);

        // Strings first, because getData and scaleXAxis read nscaling-dependent text through the
        // context.
        translateStrings();
        getData(stats);

        // Markers are built before enableSeriesAccordingToChoices so that it can null the one the
        // mt/mo choice excludes.
        if(markerpoint==0){
            mrkr1 = getMarker("estimate", nxscalemax, nEstimatedValue);
            mrkr2 = getMarker("mtsum", nxscalemax, ymaxmtday);}
        else{
            mrkr1 = getMarker("estimate", nxscalemax, markerpoint);
            mrkr2 = getMarker("mtsum", nxscalemax, markerpoint);
        }

        enableSeriesAccordingToChoices();
        // The border lines need the final nyscalemax, so they come after the choices may have
        // rescaled it.
        defineGrid();
        dataset = getDataSets();
        renderer = new XYMultipleSeriesRenderer();
        configureRenderer();
        addYLabels();
        // Runs after the dataset exists because the types array is sized from its series count.
        addSeriesRenderer();
        return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);
    }

    private static void translateStrings()
    {
        // Suffix shown after the estimated number in the estimate marker's Y label.
        strEstimatedStringSubstring = context.getString(R.string.evnedex_gui_statstmsummary_estimated);

        // The swipe hint becomes the chart title; for DAY it is not set and keeps whatever value
        // it already had.
        if(nscaling==MONTH) strSwipe = stringformatter(context.getString(R.string.evnedex_gui_statstmsummary_swipetoweekview)+" →",60);
        if(nscaling==WEEK ) strSwipe = stringformatter("← "+context.getString(R.string.evnedex_gui_statstmsummary_swipetomonthview),60);
    }

    /**
     * Left-pads with spaces until the length exceeds nOffset; a 10-character text with offset 60
     * gets 51 spaces to reach 61 characters, and longer text is returned unchanged.
     */
    private static String stringformatter(String strToFormat,int nOffset)
    {
        String strFormatted =""+strToFormat;
        while(strFormatted.length()<=nOffset){strFormatted = " " + strFormatted;}
        return strFormatted;
    }

    /**
     * Only mt: keeps received alone and scales y to 1.5 times its latest count. Only mo: keeps
     * sent and the estimate marker and scales to 1.5 times the estimate. Both: drops only the
     * mtsum marker and keeps the combined scale from getData. Neither flag: nothing changes.
     */
    private static void enableSeriesAccordingToChoices()
    {
        if(mt==true && mo==false)
        {
            mrkr1=null;
            data2=null;
            data3=null;
            nyscalemax= ymaxmtday * 1.5f;
            nlabelcolor = evnedex_cyan;

        }

        if(mt==false && mo==true)
        {
            mrkr2=null;
            data1=null;
            nyscalemax= nEstimatedValue * 1.5f;
            nlabelcolor = evnedex_gold;
        }

        if(mt==true && mo==true)
        {
            mrkr2=null;
            nlabelcolor = evnedex_gold;

        }

    }

    /**
     * Each stats entry maps "values" to rows of [time in ms, cumulative count]; Series_1 holds
     * received and Series_0 holds sent, and both are read by the same row index.
     */
    private static void getData(Hashtable<String, Hashtable<String, Object>> stats)
    {
        try {
            data1 = new XYSeries("RECEIVED SMS");
            data2 = new XYSeries("SENT SMS");
            data3 = new XYSeries("Trendline");

            long[][] arraySMSReceivedDay = (long[][]) stats.get("Series_1").get("values");
            long[][] arraySMSSentDay =  (long[][]) stats.get("Series_0").get("values");

            // A missing key, a null table or an empty array throws, and the catch only logs, so
            // later steps work with whatever the static fields held before.
            int j=0;

            if(mt==true && mo==false)
            {
                for (j = 0; j < arraySMSReceivedDay.length; j++)
                {
                    data1.add(arraySMSReceivedDay[j][0], arraySMSReceivedDay[j][1]);
                    data2.add(arraySMSSentDay[j][0], arraySMSSentDay[j][1]);

                }
            }
            else
            {
                // In every case except mt alone, data1 holds received plus sent, so its bars or
                // fill reach the combined total while data2 shows the sent part.
                for (j = 0; j < arraySMSReceivedDay.length; j++)
                {
                    data1.add(arraySMSReceivedDay[j][0], arraySMSReceivedDay[j][1]+arraySMSSentDay[j][1]);
                    data2.add(arraySMSSentDay[j][0], arraySMSSentDay[j][1]);

                }
            }

            // latest cumulative counts of received and sent SMS
            ymaxmtday = arraySMSReceivedDay[arraySMSReceivedDay.length - 1][1];
            double ymaxmoday = arraySMSSentDay[arraySMSSentDay.length - 1][1];

            // The x range must be set before the trendline, which places its points relative to
            // nbegin.
            scaleXAxis(arraySMSSentDay);

            calculateSMSSentTrendline(arraySMSSentDay);

            nxscalemax = nend;
            nxscalemin = nbegin;
            // Default y maximum leaves 50% headroom above the estimate plus received; with an
            // estimate of 62 and 20 received it is 123.
            nyscalemax = (nEstimatedValue + ymaxmtday)*1.5f;

            getSummary(arraySMSReceivedDay, arraySMSSentDay, ymaxmoday);
        }
        catch(Exception e)
        {
            LOG.stackTrace(TAG, e);
        }
    }

    /**
     * Today's counts are the difference of the last two cumulative rows; with one row the row's
     * value itself is used.
     */
    private static void getSummary(long[][] arraySMSReceivedDay, long[][] arraySMSSentDay, double ymaxmoday) {
        sumSMSSent =""+ymaxmoday;
        sumSMSReceived =""+ymaxmtday;

        if(arraySMSReceivedDay.length==1)
            smsReceivedToday=""+arraySMSReceivedDay[arraySMSReceivedDay.length - 1][1];
        else
            smsReceivedToday=""+(arraySMSReceivedDay[arraySMSReceivedDay.length - 1][1]-arraySMSReceivedDay[arraySMSReceivedDay.length - 2][1]);

        if(arraySMSSentDay.length==1)
            smsSentToday=""+arraySMSSentDay[arraySMSSentDay.length - 1][1];
        else
            smsSentToday=""+(arraySMSSentDay[arraySMSSentDay.length - 1][1]-arraySMSSentDay[arraySMSSentDay.length - 2][1]);
    }

    private static void scaleXAxis(long[][] arraymobilday)
    {

        Date startDay = new Date();
        Date endDay = new Date();

        // DAY covers today from 00:00:00 to 23:59:59 local time; the labels come out unpadded, as
        // "0:0" and "23:59".
        if (nscaling == DAY)
        {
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

        if(nscaling==MONTH)
        {
            String [] month = {context.getString(R.string.evnedex_gui_statstmsummary_short_january),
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
                    context.getString(R.string.evnedex_gui_statstmsummary_short_december)
                    };

            // MONTH starts at the first sample's time and ends the day before the same
            // day-of-month in the next month, so a March 15 start ends on April 14.
            startDay.setTime(arraymobilday[0][0]);
            int nmonthstart = startDay.getMonth();

            // Setting day 1 before the month keeps a day such as the 31st from rolling into a
            // later month; a December start yields month 12, which Date carries into January of
            // the next year.
            endDay.setDate(1);
            endDay.setYear(startDay.getYear());
            endDay.setMonth(nmonthstart+1);
            endDay.setDate(startDay.getDate()-1);

            // This only holds when the start is the 1st, where setDate(0) has already moved the
            // end back to the last day of the start month.
            if(endDay.getDate()>startDay.getDate())
            {
                endDay.setMonth(nmonthstart);
            }


            int nmonthend = endDay.getMonth();

            strLabelBegin = month[nmonthstart]+" "+startDay.getDate();
            strLabelEnd = month[nmonthend]+" "+endDay.getDate();
            nbegin = startDay.getTime();
            nend = endDay.getTime();
        }

        if(nscaling==WEEK)
        {
            String [] day = {context.getString(R.string.evnedex_gui_statstmsummary_short_sunday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_monday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_tuesday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_wednesday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_thursday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_friday),
                    context.getString(R.string.evnedex_gui_statstmsummary_short_saturday)
            };

            // Calendar.DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, matching the day array
            // shifted by one.
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(arraymobilday[0][0]);
            int ndaystart = now.get(Calendar.DAY_OF_WEEK);
            // The range starts 12 hours before the first sample and ends 6.5 days after it, so
            // seven daily points each sit half a day inside the axis.
            nbegin = now.getTimeInMillis()-43200000L;

            now.add(Calendar.WEEK_OF_YEAR, 1);
            int ndayend = now.get(Calendar.DAY_OF_WEEK);
            nend = now.getTimeInMillis()-86400000L + 43200000L;

            strLabelBegin = day[ndaystart-1];

            // The end label is the weekday before the start weekday; a Sunday start gives 1-2 =
            // -1, wrapped to 6 for Saturday.
            if(ndayend-2<0)
                ndayend=ndayend+7;

            strLabelEnd = day[ndayend-2];
        }

    }

    /**
     * Worked example for five sent rows 2, 4.5, 7, 9.5, 12: inc is (12-2)/5 = 2 and n works out to
     * ymin = 2, so a row index j projects to n + (j+1)*inc, giving 12 at the last row j = 4.
     */
    private static void calculateSMSSentTrendline(long[][] arraySMSSentDay)
    {
        double ymin = arraySMSSentDay[0][1];
        double ymax = arraySMSSentDay[arraySMSSentDay.length-1][1];
        double inc = (ymax-ymin)/ arraySMSSentDay.length;
        double n= ymax-( arraySMSSentDay.length*inc) ;
        double yendVal;


        // DAY uses its own slope ymin + j*(ymax-ymin)/(len-1), which also equals ymax at the last
        // row.
        if(nscaling==DAY)
        {
            // Projects hourly points from the last sample to hour 24; with the example above the
            // estimate ends at 2 + 24 * 2.5 = 62. With more than 25 rows the loop never runs and
            // nEstimatedValue keeps its earlier value.
            for(int j=arraySMSSentDay.length-1;j<25;j++)
            {
                yendVal = roundScale2(arraySMSSentDay.length > 1 ? ymin + j * (ymax - ymin) / (arraySMSSentDay.length - 1) : ymax);
                data3.add(((nbegin / 1000L + (j * 3600))*1000L ), yendVal);
                nEstimatedValue=yendVal;
            }
        }


        if(nscaling==MONTH)
        {
                // With a single row there is no slope, so the one value is used as a per-day rate;
                // 3 sent gives 0, 3, 6 and up to 93 at day 31, and that becomes the estimate.
                if(arraySMSSentDay.length == 1)
                {
                    yendVal = roundScale2(ymax);

                    for(int z=0;z<=31;z++)
                    {
                        data3.add(((nbegin / 1000L + 86400*z)*1000L),z*yendVal);
                        nEstimatedValue =z*yendVal;
                    }

                }
                else
                {
                    // Continues from the last row to day 30; with the example above it ends at
                    // round(2 + 31*2) = 64. With 31 or more rows the loop never runs and the
                    // estimate keeps its earlier value.
                    for(int j=arraySMSSentDay.length-1;j<31;j++)
                    {
                        yendVal = roundScale2(n+((j+1)*inc));
                        data3.add((nbegin / 1000L + 86400*j)* 1000L,yendVal);
                        nEstimatedValue =yendVal;
                    }
                }
        }


        if(nscaling==WEEK)
        {
                if(arraySMSSentDay.length == 1)
                {
                    yendVal = roundScale2(ymax);

                    for(int z=0;z<=7;z++)
                    {
                        // Adding 12 hours undoes the half-day shift in nbegin, so each point lands
                        // on the sample's own time of day z days later.
                        data3.add(((nbegin / 1000L + 86400*z)*1000L +43200000L),z*yendVal);
                        nEstimatedValue =z*yendVal;
                    }

                }
                else
                {
                    // Same projection for seven days; with the example rows it ends at round(2 +
                    // 7*2) = 16.
                    for(int j=arraySMSSentDay.length-1;j<7;j++)
                    {
                        yendVal = roundScale2(n+((j+1)*inc));
                        data3.add(((nbegin / 1000L + 86400*j)*1000L +43200000L),yendVal);
                        nEstimatedValue =yendVal;
                    }
                }
        }

        // Formats the estimate as a whole number for the marker's Y label.
        strEstimatedString = df.format(nEstimatedValue);
    }

    /**
     * Adds one renderer per dataset series, with the same conditions and order as getDataSets, so
     * index i matches the series index and types[i] gives its chart type.
     */
    private static void addSeriesRenderer() {

        int i=0;
        types = new String[dataset.getSeriesCount()];

        if(grid_top!=null)
        {
            xysr = new XYSeriesRenderer();
            xysr.setColor(Color.GRAY);
            types[i] = "Line";
            renderer.addSeriesRenderer(i, xysr);
            i++;
        }

        if(grid_right!=null)
        {
            xysr = new XYSeriesRenderer();
            xysr.setColor(Color.GRAY);
            types[i] = "Line";
            renderer.addSeriesRenderer(i, xysr);
            i++;
        }

        // MONTH draws the counts as filled lines and the other scalings draw bars; in both, sent
        // fades from gold at 0 to black at nyscalemax.
        if(nscaling==MONTH)
        {
            if(data1 != null)
            {
                xysr = new XYSeriesRenderer();
                xysr.setColor(evnedex_cyan);
                types[i]="Line";
                XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
                fill.setColor(evnedex_cyan);
                xysr.addFillOutsideLine(fill);
                renderer.addSeriesRenderer(i, xysr);
                i++;
            }
            if(data2 != null)
            {
                xysr = new XYSeriesRenderer();
                xysr.setColor(evnedex_gold);
                types[i]="Line";
                XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
                fill.setColor(evnedex_gold);
                xysr.addFillOutsideLine(fill);
                xysr.setGradientEnabled(true);
                xysr.setGradientStart(0, evnedex_gold);
                xysr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
                renderer.addSeriesRenderer(i, xysr);

                i++;
            }
        }
        else
        {
            if(data1 != null)
            {
                ssr = new SimpleSeriesRenderer();
                ssr.setColor(evnedex_cyan);
                types[i]="Bar";
                renderer.addSeriesRenderer(i, ssr);
                i++;
            }
            if(data2 != null)
            {
                ssr = new SimpleSeriesRenderer();
                ssr.setColor(evnedex_gold);
                ssr.setGradientEnabled(true);
                ssr.setGradientStart(0, evnedex_gold);
                ssr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
                types[i]="Bar";
                renderer.addSeriesRenderer(i, ssr);
                i++;
            }
        }

        data3=null;

        if(data3 != null)
        {
            if(nscaling==MONTH)
            {
                xysr = new XYSeriesRenderer();
                xysr.setColor(evnedex_gold);
                types[i]="Line";
                xysr.setLineWidth(1.5f);
                renderer.addSeriesRenderer(i, xysr);
                i++;
            }
            else
            {
                ssr = new SimpleSeriesRenderer();
                ssr.setGradientEnabled(true);
                ssr.setGradientStart(0, evnedex_gold);
                ssr.setGradientStop(nEstimatedValue, Color.parseColor("#000000"));
                types[i] = "Bar";
                renderer.addSeriesRenderer(i, ssr);
                i++;
            }
        }

        // Marker colours follow the series they relate to, gold for the estimate and cyan for
        // received, unless a fixed markerpoint turns both gray.
        if(mrkr1 != null)
        {
            xysr = new XYSeriesRenderer();

            if(markerpoint==0)
                xysr.setColor(evnedex_gold);
            else xysr.setColor(Color.GRAY);

            types[i]="Line";
            renderer.addSeriesRenderer(i, xysr);
            i++;
        }
        if(mrkr2 != null)
        {
            xysr = new XYSeriesRenderer();

            if(markerpoint==0)
                xysr.setColor(evnedex_cyan);
            else xysr.setColor(Color.GRAY);

            types[i]="Line";
            renderer.addSeriesRenderer(i, xysr);
            i++;
        }


    }

    /**
     * Both border lines are always added first, then only the series still non-null, in the order
     * addSeriesRenderer expects.
     */
    private static XYMultipleSeriesDataset getDataSets()
    {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(grid_top);
        dataset.addSeries(grid_right);

        if(data1 != null)
            dataset.addSeries(data1);
        if(data2 != null)
            dataset.addSeries(data2);
        data3=null;
        if(data3 != null)
            dataset.addSeries(data3);
        if(mrkr1 != null)
            dataset.addSeries(mrkr1);
        if(mrkr2 != null)
            dataset.addSeries(mrkr2);

        return dataset;
    }

    /**
     * Horizontal line at the given height; it starts at x = 0, far left of nxscalemin, so it spans
     * the whole visible range.
     */
    private static XYSeries getMarker(String markername, long nxscalemax, double nEstimatedValue) {
        XYSeries mrkr = new XYSeries(markername);
        mrkr.add(0, nEstimatedValue);
        mrkr.add(nxscalemax, nEstimatedValue);

        return mrkr;
    }

    /**
     * Lines sit at 99% of nyscalemax, just below the y-axis maximum.
     */
    private static void defineGrid()
    {
        grid_top = new XYSeries("top");
        grid_right = new XYSeries("right");

        grid_top.add(0, nyscalemax*0.99);
        grid_top.add(nxscalemax, nyscalemax * 0.99);

        grid_right.add(nxscalemax, 0);
        // One millisecond left of the right edge, so the right border is a near-vertical line from
        // 0 up to the top border.
        grid_right.add(nxscalemax-1, nyscalemax*0.99);

    }

    public static void configureRenderer()
    {

        renderer.setXAxisMin(nxscalemin);
        renderer.setXAxisMax(nxscalemax);

        renderer.setYAxisMin(0);
        renderer.setYAxisMax(nyscalemax);

        renderer.setAxesColor(Color.GRAY);
        renderer.setLabelsColor((Color.parseColor("#525252")));

        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);
        renderer.setClickEnabled(true);
        renderer.setMargins(new int[] { 0, 20, 0, 25 });
        renderer.setMarginsColor(Color.BLACK);

        renderer.setShowGrid(false);
        renderer.setShowLegend(false);
        // Zero x and y labels turns off the automatic numeric labels, so only the text labels from
        // addYLabels appear.
        renderer.setXLabels(0);
        renderer.setYLabels(0);
        renderer.setShowAxes(true);
        renderer.setBarSpacing(0.25);
        renderer.setZoomButtonsVisible(false);
        renderer.setShowCustomTextGrid(false);


    }

    /**
     * Labels mark marker heights only; each color call sets scale 0, so the later call decides the
     * colour.
     */
    public static void addYLabels()
    {
        renderer.setLabelsTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_total_textSize));
        renderer.setYLabelsAlign(Paint.Align.LEFT);

        if(markerpoint==0)
        {

            if(mrkr1!=null)
            {
                // The estimate label reads as the whole-number estimate followed by the translated
                // suffix, at the estimate marker's height.
                renderer.addYTextLabel(nEstimatedValue, " "+strEstimatedString+" "+strEstimatedStringSubstring);
                renderer.setYLabelsColor(0, nlabelcolor);
            }

            if(mrkr2!=null)
            {
                renderer.addYTextLabel(ymaxmtday, df.format(ymaxmtday));
                renderer.setYLabelsColor(0, nlabelcolor);
            }

        }
        else
        {
            if(mrkr1!=null)
            {
                // With a fixed markerpoint both labels show that raw float value at the same
                // height.
                renderer.addYTextLabel(markerpoint, " "+markerpoint);
                renderer.setYLabelsColor(0, Color.GRAY);
            }
            if(mrkr2!=null)
            {
                renderer.addYTextLabel(markerpoint, " "+markerpoint);
                renderer.setYLabelsColor(0, Color.GRAY);
            }

        }

        renderer.setChartTitleTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_rx_tx_textSize));
        // The swipe hint is the chart title; for DAY it is whatever strSwipe already held.
        renderer.setChartTitle(strSwipe);


    }

    /**
     * Rounds to the nearest whole number, halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    public static double roundScale2(double d)
    {
        return Math.round(d);
    }
}
