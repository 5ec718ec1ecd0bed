package com.tm.quality;

import android.view.View;

import com.tm.map.MapController;

/**
 * The satellite layer switches the map between the satellite and the plain view.
 */
class SatelliteListener implements View.OnClickListener {

	private final MapController mapController;

	SatelliteListener(QualityUserFeedback activity, MapController mapController) {
		this.mapController = mapController;
	}

	@Override
	public void onClick(View view) {
		mapController.toggleSatellite();
	}
}
