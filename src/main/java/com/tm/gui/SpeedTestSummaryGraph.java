/*
 * Builds a two-bar chart comparing a measured value with an average, and colours the bars by how
 * far the measurement is from the average. getBarView fills the static fields in order: the two
 * series, the axis height, the colour, the dataset, the renderer and the types array.
 * configureRenderer and addSeriesRenderer read these fields, so getBarView must set them first.
 * The state is static, so each call overwrites the previous chart's setup.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class SpeedTestSummaryGraph {
	
	private static XYSeries data1;
	private static XYSeries data2;
	private static XYMultipleSeriesDataset dataset;
	private static XYMultipleSeriesRenderer renderer;
	private static SimpleSeriesRenderer ssr;
	private static long nyscalemax;
	private static String[] types;
	public static String strColor;
	public static String strlabelleft;
	public static String strlabelright;
	public static String strMeasure;
	  		    	
	/**
	 * The measure bar sits at x = 1 and the average bar at x = 2. The y axis height is 1.2 times
	 * the larger value, truncated, so measure 50 and average 40 give 60. The colour bands lie at
	 * 80% and 120% of the average. For ping, a higher measurement gets the colour that the other
	 * branch gives a lower one, and vice versa; both branches share the middle colour.
	 */
	public static View getBarView(Context context, int measure, int average, boolean isPing)
	{
    	data1 = new XYSeries("MT Calls");   
    	data2 = new XYSeries("MO Calls");   
    	data1.add(1,measure);
    	data2.add(2,average);
    	nyscalemax = (long)(Math.max(measure, average)*1.2);
    	
    	if(isPing == true)
    	{
			if(measure >= average*1.2)
	    	{
	    		strColor = "#cf1b1b";					        			
	    	}
			else if(measure < average*0.8)
			{
				strColor = "#62bd3e";
			}			
	    	else 
	    	{
	    		strColor = "#e8d635";	    				        			
	    	}
    	}
    	else
    	{
    		if(measure >= average*1.2)
	    	{
	    		strColor = "#62bd3e";					        			
	    	}
			else if(measure < average*0.8)
			{
				strColor = "#cf1b1b";
			}			
	    	else 
	    	{
	    		strColor = "#e8d635";	    				        			
	    	}    		    		
    	}
    	
    	dataset = getDataSets();
    	renderer = new XYMultipleSeriesRenderer();
    	configureRenderer();
    	addSeriesRenderer(measure, average);
    	return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);
	}
	
	private static XYMultipleSeriesDataset getDataSets()
	{
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();	
		
		if(data1 != null)
		{
			dataset.addSeries(data1);
		}
		
		if(data2 != null)
		{
			dataset.addSeries(data2);
		}
		
		return dataset;
	}  
	 	   	
    public static void configureRenderer()
	{
		renderer.setXAxisMin(0.5);
		renderer.setXAxisMax(2.5);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(nyscalemax);
	    renderer.setAxesColor(Color.TRANSPARENT);
		renderer.setZoomEnabled(false, false);  
	    renderer.setPanEnabled(false, false);	
	   	renderer.setClickEnabled(true);	    		    	
	    renderer.setMargins(new int[]{0, 0, 0, 0}); 
	    renderer.setMarginsColor(Color.TRANSPARENT);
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
	
	/**
	 * Renderer indexes follow insertion order, not the series named in each null check. Index 0
	 * pairs with the dataset's first series, the measure, and uses the result colour with its
	 * gradient stopping at measure. Index 1 pairs with the average, starts its gradient from a
	 * fixed colour and stops at average.
	 */
	private static void addSeriesRenderer(int measure, int average)
	{	
    	int i = 0;

    	types = new String[dataset.getSeriesCount()];
    	
    	if(data2 != null)
    	{	
			//Bar - values
	     	ssr = new SimpleSeriesRenderer();
    		ssr.setColor(Color.parseColor(strColor));
    		ssr.setGradientEnabled(true); 		
    		ssr.setGradientStart(0, Color.parseColor(strColor));		
    		ssr.setGradientStop(measure, Color.parseColor("#000000"));
    		
    		types[i] = "Bar";
    		renderer.addSeriesRenderer(i,ssr);
    		i++;
    	}   
    	
    	if(data1 != null)
    	{
			//Bar - values
	     	ssr = new SimpleSeriesRenderer();
    		ssr.setColor(Color.parseColor(strColor));
    		ssr.setGradientEnabled(true); 		
    		ssr.setGradientStart(0, Color.parseColor("#708090"));		
    		ssr.setGradientStop(average, Color.parseColor("#000000"));
    		types[i] = "Bar";	
    		renderer.addSeriesRenderer(i,ssr);
    		i++;
    	}
    	
	}
}
