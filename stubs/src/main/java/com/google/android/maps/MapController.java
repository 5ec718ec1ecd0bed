/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which was never published to a package
 * registry: only the members the app calls, written from those callers. The map is drawn as a
 * plain background with its overlays in web-mercator scale; no map tiles are loaded.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.moveTo(point);
    }

    public int setZoom(int zoomLevel) {
        return mapView.zoomTo(zoomLevel);
    }
}
