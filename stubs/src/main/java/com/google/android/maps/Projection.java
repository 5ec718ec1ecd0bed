/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which was never published to a package
 * registry: only the members the app calls, written from those callers. The map is drawn as a
 * plain background with its overlays in web-mercator scale; no map tiles are loaded.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Converts between positions and pixels of a MapView. */
public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
