package com.tm.netstats;

import android.app.Activity;

import com.tm.map.MapController;
import com.tm.speedtest.SatelliteClickListener;

/**
 * The satellite layer of the connection map, as that of the speed map.
 */
final class SatelliteLayerListener extends SatelliteClickListener {

	SatelliteLayerListener(Activity activity, MapController map) {
		super(activity, map);
	}
}
