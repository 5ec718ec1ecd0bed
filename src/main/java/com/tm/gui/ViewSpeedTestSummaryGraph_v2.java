/*
 * Builds an AChartEngine chart view with two side-by-side bars, one per input value, colored by
 * how the first value compares with the second. getBarView puts each value into its own
 * single-point series, stores the y-axis ceiling and bar color in static fields, then builds the
 * dataset, the renderer and the per-series renderers. The order matters because each step reads
 * static state set by the step before it. Every field is static, so each call overwrites the chart
 * state of the previous one.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ViewSpeedTestSummaryGraph_v2 {

    private static XYMultipleSeriesRenderer renderer;

    private static XYMultipleSeriesDataset dataset;

    //XY series points
    private static XYSeries average;
    private static XYSeries measure;
    private static XYSeries grid_top;
    private static XYSeries grid_right;


    private static String[] types;
    private static SimpleSeriesRenderer ssr;
    private static XYSeriesRenderer xysr;
    private static int nSeries;

    private static XYSeries data1;
    private static XYSeries data2;

    private static float _fTextSize;

    public static String strMeasure;
    private static String strOthers;

    private static float naveragevalue;
    private static float nmeasurevalue;

    private static float naveragevaluedisplay;
    private static float nmeasurevaluedisplay;

    private static long nyscalemax;
    private static long nxscalemax;
    private static long nxscalemin;

    public static String strColor;
    public static String strlabelleft;
    public static String strlabelright;

    /**
     * value1 is drawn at x=1 and value2 at x=2. The color depends on value1 against value2. With
     * value2=100, value1 of 120 or more gives the first branch's color, value1 under 80 gives the
     * second, and 80 to 119 gives yellow. bError swaps which of the first two colors is used.
     */
    public static View getBarView(Context context, int value1, int value2, boolean bError) {



        data1 = new XYSeries("MT Calls");
        data2 = new XYSeries("MO Calls");

        data1.add(1, value1);
        data2.add(2, value2);

        // The ceiling is 20% above the larger value, truncated: 101 and 50 give 121.2, which
        // becomes 121. If both values are 0, the y-axis max is also 0.
        nyscalemax = (long) ((Math.max(value1, value2)) * 1.20);

        if(bError){
            if(value1 >= (value2*1.20)){
                strColor = "#cf1b1b";
            }else if(value1 < (value2*0.8)){
                strColor = "#62bd3e";
            }else{
                strColor = "#e8d635";
            }
        }else{
            if(value1 >= (value2*1.20)){
                strColor = "#62bd3e";
            }else if(value1 < (value2*0.8)){
                strColor = "#cf1b1b";
            }else{
                strColor = "#e8d635";
            }
        }


        // configureRenderer needs renderer and nyscalemax to be set first. addSeriesRenderer sizes
        // types from the dataset's series count, so the dataset must already exist.
        dataset = getDataSets();
        renderer = new XYMultipleSeriesRenderer();
        configureRenderer();
        addSeriesRenderer(value1, value2);
        return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);
    }

    /**
     * Series are added in the order data1 then data2, so data1 is index 0 and data2 is index 1.
     */
    private static XYMultipleSeriesDataset getDataSets() {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();


        if (data1 != null)
            dataset.addSeries(data1);

        if (data2 != null)
            dataset.addSeries(data2);

        return dataset;
    }


    /**
     * An x range of 0.5 to 4 keeps both bars, at x=1 and x=2, inside the view. Axes, labels, grid
     * and legend are all hidden, and only clicking stays enabled.
     */
    public static void configureRenderer() {

        renderer.setXAxisMin(0.5);
        renderer.setXAxisMax(4);
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(nyscalemax);

        renderer.setAxesColor(Color.BLACK);
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false, false);
        renderer.setClickEnabled(true);

        // The four zeros are the top, left, bottom and right margins, so the plot fills the whole
        // view.
        int[] test = new int[4];

        renderer.setMargins(test);
        renderer.setMarginsColor(Color.BLACK);

        renderer.setShowGrid(false);
        renderer.setShowLegend(false);

        renderer.setXLabels(0);
        renderer.setYLabels(0);

        renderer.setShowAxes(false);
        renderer.setBarSpacing(0);
        renderer.setZoomButtonsVisible(false);
        renderer.setShowCustomTextGrid(false);
        renderer.setShowLabels(false);
        renderer.setTextTypeface("italic", 15);


    }

    //****************************
    //Create Series Renderering
    //****************************
    private static void addSeriesRenderer(int nMeasure, int nAverage) {
        // types runs parallel to the series indexes and is passed to getCombinedXYChartView, which
        // draws every series as a bar.
        types = new String[dataset.getSeriesCount()];

        int nSeries = 0;

        // Renderers pair with series by index, so this first renderer styles series 0, which is
        // data1. getBarView passes value1 as nMeasure, so this bar's gradient runs from strColor
        // at 0 to black at value1.
        if(data2 != null){
            ssr = new SimpleSeriesRenderer();
            ssr.setColor(Color.parseColor(strColor));
            ssr.setGradientEnabled(true);
            ssr.setGradientStart(0, Color.parseColor(strColor));
            ssr.setGradientStop(nMeasure, Color.parseColor("#000000"));
            types[nSeries] = BarChart.TYPE;
            renderer.addSeriesRenderer(nSeries, ssr);
            nSeries++;
        }


        // This second renderer styles series 1, which is data2. Its gradient runs from grey at 0
        // to black at value2.
        if(data1 != null){
            ssr = new SimpleSeriesRenderer();
            ssr.setColor(Color.parseColor(strColor));
            ssr.setGradientEnabled(true);
            ssr.setGradientStart(0, Color.parseColor("#708090"));
            ssr.setGradientStop(nAverage, Color.parseColor("#000000"));
            types[nSeries] = BarChart.TYPE;
            renderer.addSeriesRenderer(nSeries, ssr);
            nSeries++;
        }

    }


}
