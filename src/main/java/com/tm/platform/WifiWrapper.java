package com.tm.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.tm.platform.api.WifiAccess;

/**
 * Fetches the LocationManager lazily. Calls do nothing, or return false, when the service is
 * unavailable or the location permission is missing.
 */
@SuppressLint("MissingPermission")
public class WifiWrapper implements WifiAccess {

    private Context context;
    private LocationManager locationManager;

    WifiWrapper(Context context) {
        this.context = context;
    }

    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        return locationManager;
    }

    @Override
    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        if (getLocationManager() != null) {
            try {
                locationManager.requestLocationUpdates(provider, minTime, minDistance, listener,
                        Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
    }

    @Override
    public void removeUpdates(LocationListener listener) {
        if (getLocationManager() != null) {
            locationManager.removeUpdates(listener);
        }
    }

    @Override
    public boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (getLocationManager() != null) {
            try {
                return locationManager.addGpsStatusListener(listener);
            } catch (SecurityException e) {
                // no permission
            }
        }

        return false;
    }

    @Override
    public void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (getLocationManager() != null) {
            locationManager.removeGpsStatusListener(listener);
        }
    }
}
