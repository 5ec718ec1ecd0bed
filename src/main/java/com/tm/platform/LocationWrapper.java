package com.tm.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.tm.platform.api.LocationAccess;

/**
 * Fetches the PowerManager and ConnectivityManager lazily. Power states and Data Saver read as
 * off where the API level lacks them or the service is unavailable.
 */
public class LocationWrapper implements LocationAccess {

    private Context context;
    private PowerManager powerManager;
    private ConnectivityManager connectivityManager;

    LocationWrapper(Context context) {
        this.context = context;
    }

    private PowerManager getPowerManager() {
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        return powerManager;
    }

    private ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return connectivityManager;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isPowerSaveMode() {
        return getPowerManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP
                && powerManager.isPowerSaveMode();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isDeviceIdleMode() {
        return getPowerManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.M
                && powerManager.isDeviceIdleMode();
    }

    /**
     * Reads the hidden PowerManager.isLightDeviceIdleMode (API 24 on); false when it cannot be
     * called.
     */
    @Override
    public boolean isLightDeviceIdleMode() {
        if (getPowerManager() == null || ServiceLocator.getSdkVersion() < Build.VERSION_CODES.N) {
            return false;
        }

        try {
            Object idle = powerManager.getClass().getMethod("isLightDeviceIdleMode").invoke(powerManager);
            return idle instanceof Boolean && (Boolean) idle;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isDeviceIdle() {
        return isDeviceIdleMode();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean isDataSaverActive() {
        return getConnectivityManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N
                && connectivityManager.getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /**
     * From API 23 on, metered when the active network lacks the NOT_METERED capability.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isNetworkMetered() {
        if (getConnectivityManager() == null) {
            return false;
        }

        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = connectivityManager
                    .getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            }
        }

        return isActiveNetworkMetered();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean isActiveNetworkMetered() {
        return getConnectivityManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN
                && connectivityManager.isActiveNetworkMetered();
    }

    /**
     * Before ConnectivityManager knew metering: a mobile active network counts as metered.
     */
    @Override
    public boolean isActiveNetworkMeteredLegacy() {
        if (getConnectivityManager() == null) {
            return false;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isAppPermitted(String packageName) {
        return getPowerManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.M
                && powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
        if (getPowerManager() != null) {
            return powerManager.newWakeLock(levelAndFlags, tag);
        }

        return null;
    }
}
