package com.tm.quality;

import android.view.View;

import com.tm.map.MapController;
import com.tm.map.MapMarkerOptions;

import java.util.List;

/**
 * A layer of the incident map: a tap shows its incidents' markers.
 */
abstract class IncidentLayerListener implements View.OnClickListener {

	final MapController mapController;
	final List incidents;
	final MapMarkerOptions markerOptions;

	IncidentLayerListener(MapController mapController, List incidents, MapMarkerOptions markerOptions) {
		this.mapController = mapController;
		this.incidents = incidents;
		this.markerOptions = markerOptions;
	}
}
