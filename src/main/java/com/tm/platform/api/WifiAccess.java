package com.tm.platform.api;

import android.location.GpsStatus;
import android.location.LocationListener;

/**
 * Queries on the location service.
 */
public interface WifiAccess {

    void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener);

    void removeUpdates(LocationListener listener);

    boolean addGpsStatusListener(GpsStatus.Listener listener);

    void removeGpsStatusListener(GpsStatus.Listener listener);
}
