/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which was never published to a package
 * registry: only the members the app calls, written from those callers. The map is drawn as a
 * plain background with its overlays in web-mercator scale; no map tiles are loaded.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over a MapView that may take its touches. */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Draws through the three-argument form; true asks for another frame. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** True when the overlay consumed the event. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
