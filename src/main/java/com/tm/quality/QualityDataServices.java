package com.tm.quality;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Window;

import com.google.android.maps.MapActivity;
import com.tm.gui.Footerbar;
import com.tm.gui.MapViewBuilder;
import com.tm.view.R;

/**
 * QualityDataServices
 * - Quality Radio Optimizer/ Feedback / Data Services
 * 
 */
public class QualityDataServices extends MapActivity
{
	protected final String TAG = "RO.QualityDataServices";
	
	MapViewBuilder mMapBuilder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which otherwise raises an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_quality_data_service_mapview);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The map and its failure data are rebuilt each time the activity starts.
		setMapView();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Footerbar footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();
	}
	
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Still null if the activity is destroyed before onStart ran.
		if (mMapBuilder != null)
			mMapBuilder.cancelMapView();
	}
	
	/**
	 * 
	 * setMapView()
	 * - Set-up the blueprint of the map
	 * - prepare to fill out the map with the data
	 * 
	 */
	private void setMapView()
	{
		// ////////////// Prepare Map Overlay ////////////////////
		// - for each spot retrieve/set it's info
		// /////////////////////////////////////////////////////
		QualityMapOverlayDataServices mapOverlayDataServices = new QualityMapOverlayDataServices(this);
		SparseArray<Boolean> menuOptions = new SparseArray<Boolean>();
		menuOptions.put(0, true);
		// Menu entries 0 and 1 are both passed as enabled.
		menuOptions.put(1, true);
		// ////// Start-up MapViewBuilder ///////
		// - fill out the map with data from QualityMapOverlayDataServices
		// - make menu and map available
		// ////////////////////////
		this.mMapBuilder = new MapViewBuilder(this);
		this.mMapBuilder.setUpMapView(mapOverlayDataServices, menuOptions);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes an open menu first; only a second press finishes the activity.
		if (mMapBuilder != null && mMapBuilder.isMenuopen())
			mMapBuilder.closeMenu();
		else
			finish();
	}
}
