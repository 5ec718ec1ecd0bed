/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which was never published to a package
 * registry: only the members the app calls, written from those callers. The map is drawn as a
 * plain background with its overlays in web-mercator scale; no map tiles are loaded.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Shows the device position from the LocationManager's providers as a dot. */
public class MyLocationOverlay extends Overlay implements LocationListener {

    private final LocationManager locationManager;
    private final MapView mapView;
    private final List<Runnable> firstFixRunnables = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean enabled;
    private GeoPoint myLocation;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
        paint.setColor(Color.BLUE);
    }

    /** Listens to every enabled provider; false when none can be listened to. */
    public synchronized boolean enableMyLocation() {
        if (locationManager == null) {
            return false;
        }
        for (String provider : locationManager.getProviders(true)) {
            try {
                locationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
                enabled = true;
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && myLocation == null) {
                    onLocationChanged(last);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // a provider that may not be used is skipped
            }
        }
        return enabled;
    }

    public synchronized void disableMyLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        enabled = false;
    }

    public synchronized boolean isMyLocationEnabled() {
        return enabled;
    }

    public synchronized GeoPoint getMyLocation() {
        return myLocation;
    }

    /** Runs the runnable on the map's thread at the first fix, at once when there is one. */
    public synchronized boolean runOnFirstFix(Runnable runnable) {
        if (myLocation != null) {
            mapView.post(runnable);
            return true;
        }
        firstFixRunnables.add(runnable);
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        List<Runnable> pending;
        synchronized (this) {
            myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
            pending = new ArrayList<>(firstFixRunnables);
            firstFixRunnables.clear();
        }
        for (Runnable runnable : pending) {
            mapView.post(runnable);
        }
        mapView.postInvalidate();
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

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint location = getMyLocation();
        if (location != null && !shadow) {
            Point p = mapView.getProjection().toPixels(location, null);
            canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
        }
    }
}
