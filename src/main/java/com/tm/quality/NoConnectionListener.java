package com.tm.quality;

import android.view.View;

import com.tm.map.MapController;
import com.tm.map.MapMarkerOptions;

import java.util.List;

/**
 * The layer of the "no data connection" incidents.
 */
class NoConnectionListener extends IncidentLayerListener {

	NoConnectionListener(QualityUserFeedback activity, MapController mapController, List incidents, MapMarkerOptions markerOptions) {
		super(mapController, incidents, markerOptions);
	}

	@Override
	public void onClick(View view) {
		QualityUserFeedback.showNoConnectionMarkers(incidents, mapController, markerOptions);
	}
}
