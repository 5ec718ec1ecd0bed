package com.tm.speedtest;

import android.view.View;

import com.tm.map.MapController;
import com.tm.map.MapMarkerOptions;

import java.util.List;

/**
 * A layer of the map that shows the Wi-Fi results.
 */
final class WifiSamplesClickListener implements View.OnClickListener {

	private final HistoryMapActivity activity;
	private final MapController map;
	private final List samples;
	private final MapMarkerOptions options;

	WifiSamplesClickListener(HistoryMapActivity activity, MapController map, List samples, MapMarkerOptions options) {
		this.activity = activity;
		this.map = map;
		this.samples = samples;
		this.options = options;
	}

	@Override
	public void onClick(View view) {
		activity.drawWifiSamples(samples, map, options);
	}
}
