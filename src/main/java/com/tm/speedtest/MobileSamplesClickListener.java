package com.tm.speedtest;

import android.view.View;

import com.tm.map.MapController;
import com.tm.map.MapMarkerOptions;

import java.util.List;

/**
 * A layer of the map that shows the mobile results.
 */
final class MobileSamplesClickListener extends SamplesLayerListener {

	MobileSamplesClickListener(HistoryMapActivity activity, MapController map, List samples, MapMarkerOptions options) {
		super(activity, map, samples, options);
	}

	@Override
	public void onClick(View view) {
		activity.drawMobileSamples(samples, map, options);
	}
}
