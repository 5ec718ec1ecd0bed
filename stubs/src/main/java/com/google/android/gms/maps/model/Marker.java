/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which is not served for the support
 * library: only the members the app calls, written from those callers. It draws the markers on a
 * plain background around the camera position; no map tiles are loaded.
 */
package com.google.android.gms.maps.model;

/** A marker placed on the map. */
public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
