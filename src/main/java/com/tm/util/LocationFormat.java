package com.tm.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.tm.monitoring.CoreMediator;

import java.util.Locale;

/**
 * Location text for the screens, and a simple way to get a current fix.
 */
public class LocationFormat {

    private static final String TAG = "RO.LocationFormat";

    /**
     * Accuracy in whole metres, e.g. "12 m".
     */
    public static String formatAccuracy(Context context, float accuracy) {
        return String.format(context.getResources().getConfiguration().locale, "%d m", Math.round(accuracy));
    }

    /**
     * Degrees with six decimals, e.g. "52.520008".
     */
    public static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * "lat" + separator + "lon", each with six decimals.
     */
    public static String format(double latitude, double longitude, String separator) {
        return formatCoordinate(latitude) + separator + formatCoordinate(longitude);
    }

    public static String formatLocation(double latitude, double longitude, String separator) {
        return format(latitude, longitude, separator);
    }

    /**
     * Name and region joined by separator; an empty part is left out together with the separator.
     */
    public static String format(String name, String region, String separator) {
        boolean hasName = name != null && name.length() > 0;
        boolean hasRegion = region != null && region.length() > 0;
        if (hasName && hasRegion) {
            return name + separator + region;
        }
        return hasName ? name : (hasRegion ? region : "");
    }

    /**
     * True if the GPS or the network provider is switched on.
     */
    public static boolean isLocationEnabled() {
        try {
            Context context = CoreMediator.getContext();
            LocationManager lm = context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
            if (lm != null) {
                return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return false;
    }

    /**
     * Returns the last known fix (null if there is none) and asks the network provider for one
     * update, which goes to listener.
     */
    public static Location requestLocation(Context context, LocationListener listener) {
        Location location = CoreMediator.getLastLocation();
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                if (location == null) {
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Logger.logException(TAG, e);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return location;
    }
}
