/*
 * Builds bar charts of a signal-strength history array for mobile and Wi-Fi, and keeps that array
 * as a fixed-size buffer. Samples are stored as positive magnitudes and shown with a minus sign as
 * dBm; 0 marks an empty slot, and the chart code treats values above 120 as handover entries.
 * getMobileGraph and getWifiGraph choose the axis height, the title and the gradient stop.
 * getGraph then builds two grid border series into static fields, adds the bar series and the
 * renderer, and fills the calling activity's title, min, max and current text views. The two
 * generate methods append a sample, optionally followed by a handover marker, and shift the buffer
 * left when it is full.
 */
package com.tm.gui;

import android.app.Activity;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.tm.util.LOG;
import com.tm.util.ToolsApi;
import com.tm.view.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class SignalStrengthGraph {
	private static String TAG = "RO.Monitor.ViewSignalStrengthGraph";
	 
	/**
	 * Grid border lines, rebuilt by defineGrid on every getGraph call and read by getDataSets and
	 * addSeriesRenderer. Being static, they are shared by every chart built here.
	 */
	private static XYSeries grid_right;
	private static XYSeries grid_top;
	  		
	/*****************************************************************************
	 * S I G N A L S T R E N G T H S
	 *****************************************************************************/
	public static GraphicalView getMobileGraph(Activity _activity, int [] _stats, String networkType)
	{
		if (networkType == null)
			networkType = "";
		
		double yscale_max = 80; //set y-axe of the graph
		double yGoodRange = 40; //green till 40 and afterwards red
		String title = networkType + " - " + _activity.getResources().getString(R.string.evnedex_device_signalstrength) + " (RSSI)";
		int nNettype = ToolsApi.getNetworkType(_activity.getApplicationContext());
		
		// For LTE the axis height becomes 50, the gradient stop becomes 45 and the title names
		// RSRP instead of RSSI.
		if(nNettype == TelephonyManager.NETWORK_TYPE_LTE)
		{
			yscale_max = 50; //set y-axe of the graph
			yGoodRange = 45; // green till -45 and afterwards red
			title = networkType + " - " + _activity.getResources().getString(R.string.evnedex_device_signalstrength) + " (RSRP)";
		}
		
		return getGraph(_activity, _stats, title, yscale_max, yGoodRange);
	}
	
	public static GraphicalView getWifiGraph(Activity _activity, int [] _stats)
	{
		double yscale_max = 100;
		double yGoodRange = 40;
		String title = _activity.getResources().getString(R.string.evnedex_device_signalstrength) + " (RSSI)";	
		return getGraph(_activity, _stats, title, yscale_max, yGoodRange);
	}
	
	/**
	 * defineGrid must run before getDataSets and addSeriesRenderer, because both read the static
	 * grid series. Renderer indexes 0 top, 1 right and 2 bars match the order in which the dataset
	 * adds the series. The x range -0.5 to 50.5 spans bar indices 0 to 50.
	 */
	private static GraphicalView getGraph(Activity _activity, int [] stats, String title, double yscale_max, double yGoodRange)
	{
		double xscale_min = -0.5;
		double xscale_max = 50.5;    	
		double yscale_min = 0;
		
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    	XYSeries data = getData(stats);
    	defineGrid(xscale_max, yscale_max);
    	XYMultipleSeriesDataset dataset = getDataSets(data);
    	renderer = configureRenderer(renderer, xscale_min, xscale_max, yscale_min, yscale_max);
    	addYLabels(_activity, stats, title);
    	String[] types = addSeriesRenderer(renderer, data, dataset, yscale_min, yGoodRange);
    	
		return ChartFactory.getCombinedXYChartView(_activity.getApplicationContext(), dataset, renderer, types);
	}
	
	/**
	 * The calling activity's layout must contain these four text views. Values are negated for
	 * display, so a stored 85 shows as -85 dBm. A current value above 120 is a handover marker and
	 * shows the handover text instead.
	 */
	private static void addYLabels(Activity _activity, int [] _stats, String _title)
	{	
		int current = getCurrentValue(_stats);
		int max = getMaxValue(_stats);
		int min = getMinValue(_stats);
		
		TextView tv = (TextView)_activity.findViewById(R.id.chartTitle); 
		tv.setText(_title); 
		
		TextView tv1 = (TextView)_activity.findViewById(R.id.minValue); 
		tv1.setText(String.valueOf(min*-1) + " dBm"); 
		
		TextView tv2 = (TextView)_activity.findViewById(R.id.maxValue); 
		tv2.setText(String.valueOf(max*-1) + " dBm"); 
		
		TextView tv3 = (TextView)_activity.findViewById(R.id.currentValue); 
		
		if(current > 120)
		{
			tv3.setText(R.string.evnedex_device_signalstrength_handover);
		}
		else
		{
			tv3.setText(String.valueOf(current*-1) + " dBm");
		}
	}
		
	/**
	 * Renderers are added in the same order in which getDataSets adds series, so each index pairs
	 * a renderer and its types entry with the matching series.
	 */
	private static String[] addSeriesRenderer(XYMultipleSeriesRenderer _renderer, XYSeries _data, XYMultipleSeriesDataset dataset, double yscale_min, double yGoodRange)
	{	
    	int i = 0;
    	XYSeriesRenderer xysr;
    	SimpleSeriesRenderer ssr;
    
    	String[] types = new String[dataset.getSeriesCount()];
    	
    	if(grid_top != null)
    	{
    		//Line
			xysr = new XYSeriesRenderer();
    		xysr.setColor(Color.GRAY);
    		types[i] = "Line";
    		_renderer.addSeriesRenderer(i, xysr);
    		i++;
    	}
    	
    	if(grid_right != null)
    	{
    		//Line
			xysr = new XYSeriesRenderer();
    		xysr.setColor(Color.GRAY);
    		types[i] = "Line";
    		_renderer.addSeriesRenderer(i, xysr);
    		i++;
    	}
    	
    	if(_data != null)
    	{
			//Bar - values
			ssr = new SimpleSeriesRenderer();
    		ssr.setColor(Color.parseColor("#708090"));
    		ssr.setGradientEnabled(true); 		
    		// The gradient runs from the bottom of the axis to yGoodRange. Bars are plotted as 120
    		// minus the magnitude, so a taller bar means a stronger signal.
    		ssr.setGradientStart(yscale_min, Color.parseColor("#f50b02")); 
    		ssr.setGradientStop(yGoodRange, Color.parseColor("#0cf514"));				    		
    		types[i] = "Bar";
    		_renderer.addSeriesRenderer(i,ssr);
    		i++;
    	}
    	
    	return types;
	}
    
	public static XYMultipleSeriesRenderer configureRenderer(XYMultipleSeriesRenderer renderer, double xscale_min, double xscale_max, double yscale_min, double yscale_max)
	{
		renderer.setXAxisMin(xscale_min);
		renderer.setXAxisMax(xscale_max);
		renderer.setYAxisMin(yscale_min);
		renderer.setYAxisMax(yscale_max);
	    renderer.setAxesColor(Color.GRAY);
		renderer.setZoomEnabled(false, false);  
	    renderer.setPanEnabled(false, false);	
	   	renderer.setClickEnabled(true);	    		    	
	    renderer.setMargins(new int[]{0, 0, 0, 0}); 
	    renderer.setMarginsColor(Color.BLACK);
	    renderer.setShowGrid(false);
	    renderer.setShowLegend(false);
	    renderer.setXLabels(0);
	    renderer.setYLabels(0);
	    renderer.setShowAxes(true);
	    renderer.setBarSpacing(0);
	    renderer.setZoomButtonsVisible(false);
	    renderer.setShowCustomTextGrid(false);
	    renderer.setInScroll(true);
	    
	    return renderer;
	}
	
	private static XYMultipleSeriesDataset getDataSets(XYSeries data)
	{
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();	
		dataset.addSeries(grid_top);
		dataset.addSeries(grid_right);
		
		if(data != null)
		{
			dataset.addSeries(data);
		}
		
		return dataset;
	}
	
	/**
	 * Each slot becomes a bar at its index with height 120 minus the stored magnitude, so 85 gives
	 * 35. An empty slot gives a zero-height bar. Values above 120 get no point at all, which
	 * leaves a gap.
	 */
	private static XYSeries getData(int [] stats)
	{
		XYSeries data = new XYSeries("SignalStrength");
		
		try{
			for(int i = 0; i < stats.length; i++)
			{			
				//workaround 0 = 120
				if(stats[i] <= 120)
				{
					if(stats[i] == 0)
					{
						data.add(i, 0);
					}
					else
					{
						data.add(i, 120 - stats[i]);
					}
				}
			}	
		}
		catch(Exception e)
		{
			LOG.stackTrace(TAG, e);
		}
		return data;
	}
	
	/**
	 * Counts the non-zero slots and returns the slot just before that count, which relies on slots
	 * filling from the front. An all-empty array returns stats[0], which is 0. Example: {70, 80,
	 * 0} gives k = 2 and returns 80.
	 */
	private static int getCurrentValue(int [] stats)
	{
		int k = 0;
		
		for(int i = 0; i < stats.length; i++)
		{
			if(stats[i] != 0)
			{
				k++;
			}
		}
		
		if(k == 0)
		{
			return stats[0];

		}
		
		return stats[k-1];
	}
	
	/**
	 * Rescans the first k slots, where k is the number of non-zero entries met so far, and keeps
	 * the largest value under 120. The final scan covers every earlier prefix, so the result
	 * equals one scan over the first count-of-non-zero slots. Returns 0 when nothing qualifies.
	 */
	private static int getMaxValue(int [] stats)
	{
		int max = 0;
		int k = 0;
		
		for(int i = 0; i < stats.length; i++)
		{
			if(stats[i] != 0)
			{
				k++;
			}
			
			for(int j = 0; j < k; j++)
			{
				if(stats[j] < 120)
				{
					max = Math.max(max, stats[j]);
				}
			}
		}
		return max;
	}
	
	/**
	 * Uses the same prefix scan as getMaxValue but keeps the smallest value under 120. Returns 150
	 * when nothing qualifies. An empty slot inside the scanned prefix counts as 0.
	 */
	private static int getMinValue(int [] stats)
	{
		int min = 150;
		int k = 0;
		
		for(int i = 0; i < stats.length; i++)
		{
			if(stats[i] != 0)
			{
				k++;
			}
			
			for(int j = 0; j < k; j++)
			{
				if(stats[j] < 120)
				{
					min = Math.min(min, stats[j]);
				}
			}
		}
		return min;
	}

	/**
	 * The top line sits at 99% of the axis height across the full width. The right line runs from
	 * the bottom up at the far x edge, with its two x values 0.0001 apart.
	 */
	private static void defineGrid(double xscale_max, double yscale_max)
	{
		grid_top = new XYSeries("top");
		grid_right = new XYSeries("right");

		grid_top.add(-0.5, yscale_max*0.99);
		grid_top.add(xscale_max, yscale_max*0.99);
		grid_right.add(xscale_max, 0);
		grid_right.add(xscale_max - 0.0001, yscale_max*0.99);
	}
	
	/**
	 * Writes into and returns the same array; a handover needs at least two slots. If the first
	 * slot is empty the sample goes there. Otherwise the sample goes to index k, the count of
	 * non-zero slots, and the cell id goes into the next slot. Example with {70,80,0,0,0}, sample
	 * 75 and handover id 300: k = 2, giving {70,80,75,300,0}.
	 */
	public static int[] generateDataForMobileSignalStrength(int[] stats, int nSignalStrength, boolean bIsHandover,int nCurrentCID)
	{
		if(stats[0] == 0)
		{
			stats[0] = nSignalStrength; //first value
			if(bIsHandover)
				stats[1] = nCurrentCID; //possible handover id
		}
		else
		{
			int k = 0;
			
			for(int i = 0; i < stats.length; i++)
			{
				if(stats[i] != 0)
				{
					k++;
				}
			}
		
			// k below length minus 1 leaves at least one slot after index k, so a following
			// handover id always fits.
			if(k < (stats.length - 1))
			{
				stats[k] = nSignalStrength;
				if(bIsHandover)
					stats[k+1] = nCurrentCID; //possible handover id
			}	
			else
			{		
				// When full, everything moves left one place and the new value goes into the last slot.
				// A handover moves everything left once more and stores the value, then the id.
				// A still empty last slot needs no first shift, so no gap is left before it.
				if(stats[stats.length - 1] != 0)
				for(int i = 1; i < stats.length; i++) //SHIFT ELEMENT
				{
					stats[i-1] = stats[i];
				}
				
				// Example with {1,2,3,4}, sample 9 and id 300: the first shift gives {2,3,4,4},
				// the second gives {3,4,4,4}, and the two writes give {3,4,9,300}.
				if(bIsHandover)
				{
					for(int i = 1; i < stats.length; i++) //SHIFT ELEMENT
					{
						stats[i-1] = stats[i];
					}
					stats[stats.length - 2] = nSignalStrength;
					stats[stats.length - 1] = nCurrentCID; //possible handover id -> shift
				}
				else
					stats[stats.length - 1] = nSignalStrength;
			}	
		}
		
		// The whole buffer is logged as one space-separated line after every update.
		String strOut = "";
		
		for(int i = 0; i < stats.length; i++)
		{
			strOut = strOut + " " + stats[i];
		}
		
		LOG.dd(TAG, strOut);
		
		
		return stats;
	}
	
	/**
	 * Follows the same buffer rules as the mobile version, except that a handover is stored as the
	 * fixed value 130. Because 130 is above 120, the chart code treats it as a handover.
	 */
	public static int[] generateDataForWifiSignalStrength(int[] stats, int nSignalStrength, boolean bIsHandover)
	{
		if(stats[0] == 0)
		{
			stats[0] = nSignalStrength; //first value
			if(bIsHandover)
				stats[1] = 130; //possible handover id
		}
		else
		{
			int k = 0;
			
			for(int i = 0; i < stats.length; i++)
			{
				if(stats[i] != 0)
				{
					k++;
				}
			}
		
			if(k < (stats.length - 1))
			{
				stats[k] = nSignalStrength;
				if(bIsHandover)
					stats[k+1] = 130; //possible handover id
			}	
			else
			{		
				if(stats[stats.length - 1] != 0)
				for(int i = 1; i < stats.length; i++) //SHIFT ELEMENT
				{
					stats[i-1] = stats[i];
				}
				
				if(bIsHandover)
				{
					for(int i = 1; i < stats.length; i++) //SHIFT ELEMENT
					{
						stats[i-1] = stats[i];
					}
					stats[stats.length - 2] = nSignalStrength;
					stats[stats.length - 1] = 130; //possible handover id -> shift
				}
				else
					stats[stats.length - 1] = nSignalStrength;
			}	
		}
		
		String strOut = "";
		
		for(int i = 0; i < stats.length; i++)
		{
			strOut = strOut + " " + stats[i];
		}
		
		LOG.dd(TAG, strOut);
		
		
		return stats;
	}
}
