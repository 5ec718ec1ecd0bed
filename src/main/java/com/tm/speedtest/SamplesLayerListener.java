package com.tm.speedtest;

import android.view.View;

import com.tm.map.MapController;
import com.tm.map.MapMarkerOptions;

import java.util.List;

/**
 * A layer of the speed map that draws a choice of the samples.
 */
abstract class SamplesLayerListener implements View.OnClickListener {

	final HistoryMapActivity activity;
	final MapController map;
	final List samples;
	final MapMarkerOptions options;

	SamplesLayerListener(HistoryMapActivity activity, MapController map, List samples, MapMarkerOptions options) {
		this.activity = activity;
		this.map = map;
		this.samples = samples;
		this.options = options;
	}
}
