package com.tm.traffic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.tm.monitoring.CoreMediator;

/**
 * Listens to one location provider while a test runs and keeps the newest fix.
 */
public class GpsHelper implements LocationListener {

    private final LocationManager locationManager;
    private Location location;
    private boolean started;

    public GpsHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts updates of the provider (e.g. "gps"); a missing permission or provider leaves it
     * stopped.
     */
    public void start(String provider) {
        if (locationManager == null || started)
            return;
        try {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null)
                location = last;
            locationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
            started = true;
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
    }

    public void stop() {
        if (locationManager == null || !started)
            return;
        try {
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        started = false;
    }

    /**
     * The newest fix, or null.
     */
    public Location getLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (newLocation != null)
            location = newLocation;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
