package com.tm.location;

import android.location.Location;

import com.tm.monitoring.CoreMediator;

/**
 * The device's location, as the newer generation's screens ask for it.
 */
public final class LocationProvider {

    private LocationProvider() {
    }

    /**
     * The newest last known location of the GPS and network providers, null when none is known.
     */
    public static Location lastLocation() {
        return CoreMediator.getLastLocation();
    }
}
