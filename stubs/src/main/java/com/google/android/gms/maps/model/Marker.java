/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which is not served for the support
 * library: only the members the app calls, written from those callers. It draws the markers on a
 * plain background around the camera position; no map tiles are loaded.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/** A marker placed on the map: one of the map's markers, drawn on its view. */
public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;
    private final List<Marker> markers;
    private final View mapView;

    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.markers = markers;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Takes the marker off the map. */
    public void remove() {
        markers.remove(this);
        mapView.invalidate();
    }
}
