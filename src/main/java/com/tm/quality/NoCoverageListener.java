package com.tm.quality;

import android.view.View;

import com.tm.map.MapController;
import com.tm.map.MapMarkerOptions;

import java.util.List;

/**
 * The layer of the "no coverage" incidents.
 */
class NoCoverageListener extends IncidentLayerListener {

	NoCoverageListener(QualityUserFeedback activity, MapController mapController, List incidents, MapMarkerOptions markerOptions) {
		super(mapController, incidents, markerOptions);
	}

	@Override
	public void onClick(View view) {
		QualityUserFeedback.showNoCoverageMarkers(incidents, mapController, markerOptions);
	}
}
