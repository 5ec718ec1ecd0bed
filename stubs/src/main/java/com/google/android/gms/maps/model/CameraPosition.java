/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which is not served for the support
 * library: only the members the app calls, written from those callers. It draws the markers on a
 * plain background around the camera position; no map tiles are loaded.
 */
package com.google.android.gms.maps.model;

/** Where the camera of a map looks, and from how near. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
