package com.tm.quality;

import android.view.View;

import com.tm.map.MapController;
import com.tm.map.MapMarkerOptions;

import java.util.List;

/**
 * The layer of the "bad voice quality" incidents.
 */
class BadQualityListener extends IncidentLayerListener {

	BadQualityListener(QualityUserFeedback activity, MapController mapController, List incidents, MapMarkerOptions markerOptions) {
		super(mapController, incidents, markerOptions);
	}

	@Override
	public void onClick(View view) {
		QualityUserFeedback.showBadQualityMarkers(incidents, mapController, markerOptions);
	}
}
