/*
 * Shows speed test history on a map, for one entry or all of them, through a MapViewBuilder given
 * an overlay. The map is built in onStart and cancelled in onDestroy, and back first closes the
 * builder's open menu.
 */
package com.tm.speedtest;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;

import com.tm.activities.SpeedTestHistoryActivity;
import com.google.android.maps.MapActivity;
import com.tm.gui.Footerbar;
import com.tm.gui.MapViewBuilder;
import com.tm.view.R;

public class HistoryMapView extends MapActivity {

	protected final String TAG = "RO.HistoryMapView";
	MapViewBuilder mMapBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_speed_test_mapview);

		View v = findViewById(R.id.evnedex_speedtest_history);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Finishing after starting the list activity leaves only the list on the back
				// stack.
				Intent i = new Intent(HistoryMapView.this.getApplicationContext(), SpeedTestHistoryActivity.class);
				startActivity(i);
				HistoryMapView.this.finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		setMapView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Footerbar fb = Footerbar.getInstance(this);
		fb.addFooterbar();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.maps.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMapBuilder != null) {
			mMapBuilder.cancelMapView();
		}
	}

	@Override
	public void onBackPressed() {
		if(mMapBuilder != null && mMapBuilder.isMenuopen()) {
			mMapBuilder.closeMenu();
		}else {
			finish();
		}
	}
	
	private void setMapView() {
		// A missing date extra gives 0, which selects the all-entries view; a positive value
		// selects that one entry.
		long tsSingleItem = getIntent().getLongExtra("date", 0);

		// Menu option keys understood by MapViewBuilder
		SparseArray<Boolean> customMenuOptions = new SparseArray<Boolean>();
		customMenuOptions.put(0, true);
		customMenuOptions.put(1, true);

		HistoryMapViewOverlay historyMapViewOverlay = new HistoryMapViewOverlay(this);
		if (tsSingleItem > 0) {
			historyMapViewOverlay.setDataSingleItem(tsSingleItem);
		} else {
			historyMapViewOverlay.setData();
			
			// Options 8 to 11 are added only in the all-entries view, on top of 0 and 1.
			customMenuOptions.put(8, true);
			customMenuOptions.put(9, true);
			customMenuOptions.put(10, true);
			customMenuOptions.put(11, true);
		}

		// Each onStart creates a new builder, replacing the previous one.
		mMapBuilder = new MapViewBuilder(this);
		mMapBuilder.setUpMapView(historyMapViewOverlay, customMenuOptions);
	}
}
