package com.tm.location;

import android.location.Location;

/**
 * Circular areas on the map and whether a position lies inside one.
 */
public final class GeoFence {

    private GeoFence() {
    }

    /**
     * A circle around a centre, radius in metres.
     */
    public static class LocationArea {
        public final double latitude;
        public final double longitude;
        public final float radius;

        public LocationArea(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }

    public static boolean contains(double latitude, double longitude, LocationArea area) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, area.latitude, area.longitude, distance);
        return distance[0] <= area.radius;
    }
}
