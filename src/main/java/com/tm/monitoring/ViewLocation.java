/*
 * Displays one saved location, home or work, with its serving-cell count, both read from the
 * shared LocTrafficMediator. The TYPE int extra picks the location and defaults to HOME; onCreate
 * builds the title and wires two buttons whose listeners clear data through the mediator and then
 * call onResume to redraw the texts.
 */
package com.tm.monitoring;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tm.location.LocTrafficMediator;
import com.tm.view.R;

/**
 * Shows the home or work location and lets the user clear its counters and serving cells
 */
public class ViewLocation extends Activity
{
	public static final int HOME = 1;
	public static final int WORK = 2;
	
	public static final String Type = "TYPE";
	protected LocTrafficMediator mLocTraffic;
	protected int mLocType;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mLocTraffic = TMCoreMediator.getInstance().getLocTrafficMediator();
		// Any value other than WORK gets the home title, but onResume fills text only for exactly
		// HOME (1) or WORK (2), so a value of 3 shows a home title with empty fields.
		mLocType = getIntent().getIntExtra(Type, HOME);
		setContentView(R.layout.location_dialog2);
		Resources res = getResources();
		// Index 2 is used for work and index 1 for home, so the array needs at least three
		// entries.
		final String[] period = res.getStringArray(R.array.evnedex_loc_traffic); 
			String title;
			if(mLocType == WORK)
			{
				title = new StringBuilder(res.getString(R.string.evnedex_loc_traffic_window_title)).append(" ").append(period[2]).toString();
			}
			else
			{
				title = new StringBuilder(res.getString(R.string.evnedex_loc_traffic_window_title)).append(" ").append(period[1]).toString();
			}
			setTitle(title);
		final Button but = (Button)findViewById(R.id.clear_serving_cells);
		but.setOnClickListener(new Clear_ServCells(this));
			
		final Button but1 = (Button)findViewById(R.id.clear_counters);
		but1.setOnClickListener(new Clear_Counter(this));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(mLocType == HOME)
		{
			TextView text = (TextView)findViewById(R.id.home_name);
			text.setText(mLocTraffic.getHOME());
			TextView text1 = (TextView)findViewById(R.id.serving_cells);
			// The count is converted to a String because setText(int) would treat the number as a
			// resource id.
			text1.setText(Integer.valueOf(mLocTraffic.getHOME_ServingCells()).toString());
		}
		else if(mLocType == WORK)
		{
			TextView text = (TextView)findViewById(R.id.home_name);
			text.setText(mLocTraffic.getWORK());
			TextView text1 = (TextView)findViewById(R.id.serving_cells);
			text1.setText(Integer.valueOf(mLocTraffic.getWORK_ServingCells()).toString());
		}
	}
	/** Clears the counters of the shown location */
	class Clear_Counter implements View.OnClickListener 
	{
	    private final ViewLocation mViewLoc;

		public Clear_Counter(final ViewLocation _viewloc) 
		{
			mViewLoc = _viewloc;
		}

		@Override
		/** Clears the location's counters and refreshes the view */
		public void onClick(View v)
		{
			
			// A type other than HOME or WORK clears nothing but still refreshes.
			if(mViewLoc.mLocType == WORK)
			{
				mViewLoc.mLocTraffic.clearWORK();
			}
			else if(mViewLoc.mLocType == HOME)
			{
				mViewLoc.mLocTraffic.clearHOME();
			}
			// onResume is called directly only to reread the mediator and refresh both text views.
			mViewLoc.onResume(); 
		}
	}
	class Clear_ServCells implements View.OnClickListener 
	{
	    private final ViewLocation mViewLoc;

		public Clear_ServCells(final ViewLocation _viewloc) 
		{
			mViewLoc = _viewloc;
		}

		@Override
		/** Clears the location's serving cells and refreshes the view */
		public void onClick(View v)
		{
			
			if(mViewLoc.mLocType == WORK)
			{
				mViewLoc.mLocTraffic.clearWORK_Cells();
			}
			else if(mViewLoc.mLocType == HOME)
			{
				mViewLoc.mLocTraffic.clearHOME_Cells();
			}
			mViewLoc.onResume(); 
		}
	}
}
