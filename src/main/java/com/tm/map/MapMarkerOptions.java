package com.tm.map;

import com.tm.speedtest.SpeedSample;

/**
 * How {@link MapController#addMarkers} shows samples: which connection types (all when none is
 * chosen), a random spread of the positions in 0.0001 degrees, whether the map zooms to the
 * markers, whether they are others' results around a searched region, and what the markers
 * are (mode 1 speed samples, 2 connections at their remote host).
 */
public class MapMarkerOptions {

	private boolean wifi;
	private boolean cellular;
	private int offset;
	private boolean zoomToMarkers;
	private boolean region;
	private int mode = MODE_SAMPLES;

	/** Markers of speed samples. */
	static final int MODE_SAMPLES = 1;
	/** Markers of connections (usage records), at their remote host. */
	static final int MODE_CONNECTIONS = 2;

	public void showWifi() {
		wifi = true;
	}

	public void showCellular() {
		cellular = true;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	int getOffset() {
		return offset;
	}

	public void zoomToMarkers() {
		zoomToMarkers = true;
	}

	boolean isZoomToMarkers() {
		return zoomToMarkers;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	int getMode() {
		return mode;
	}

	public void showRegion() {
		region = true;
	}

	public boolean isRegionShown() {
		return region;
	}

	boolean shows(SpeedSample sample) {
		if (!wifi && !cellular) {
			return true;
		}
		return "wlan".equals(sample.getConnectionType()) ? wifi : cellular;
	}
}
