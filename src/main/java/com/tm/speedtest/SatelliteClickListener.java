package com.tm.speedtest;

import android.app.Activity;
import android.view.View;

import com.tm.map.MapController;

/**
 * The satellite layer of the map switches the satellite view on and off.
 */
public class SatelliteClickListener implements View.OnClickListener {

	private final MapController map;

	public SatelliteClickListener(Activity activity, MapController map) {
		this.map = map;
	}

	@Override
	public void onClick(View view) {
		map.toggleSatellite();
	}
}
