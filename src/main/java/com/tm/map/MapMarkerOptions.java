package com.tm.map;

import com.tm.speedtest.SpeedSample;

/**
 * How {@link MapController#addMarkers} shows samples: which connection types (all when none is
 * chosen), a random spread of the positions in 0.0001 degrees, whether the map zooms to the
 * markers, and whether they are others' results around a searched region.
 */
public class MapMarkerOptions {

	private boolean wifi;
	private boolean cellular;
	private int offset;
	private boolean zoomToMarkers;
	private boolean region;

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
