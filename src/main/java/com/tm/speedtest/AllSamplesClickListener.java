package com.tm.speedtest;

import android.view.View;

import com.tm.map.MapController;
import com.tm.map.MapMarkerOptions;

import java.util.List;

/**
 * A layer of the map that shows all results.
 */
final class AllSamplesClickListener extends SamplesLayerListener {

	AllSamplesClickListener(HistoryMapActivity activity, MapController map, List samples, MapMarkerOptions options) {
		super(activity, map, samples, options);
	}

	@Override
	public void onClick(View view) {
		activity.drawAllSamples(samples, map, options);
	}
}
