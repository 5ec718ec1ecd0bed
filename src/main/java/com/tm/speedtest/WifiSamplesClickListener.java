package com.tm.speedtest;

import android.view.View;

import com.tm.map.MapController;
import com.tm.map.MapMarkerOptions;

import java.util.List;

/**
 * A layer of the map that shows the Wi-Fi results.
 */
final class WifiSamplesClickListener extends SamplesLayerListener {

	WifiSamplesClickListener(HistoryMapActivity activity, MapController map, List samples, MapMarkerOptions options) {
		super(activity, map, samples, options);
	}

	@Override
	public void onClick(View view) {
		activity.drawWifiSamples(samples, map, options);
	}
}
