package com.tm.platform.api;

import android.os.PowerManager;

/**
 * Power states of the device and the metering and Data Saver state of the network.
 */
public interface LocationAccess extends com.tm.system.wrapper.PowerManagerWrapper {

    boolean isPowerSaveMode();

    boolean isDeviceIdleMode();

    boolean isLightDeviceIdleMode();

    boolean isDeviceIdle();

    boolean isDataSaverActive();

    boolean isNetworkMetered();

    boolean isActiveNetworkMetered();

    boolean isActiveNetworkMeteredLegacy();

    /**
     * True when the package is exempt from battery optimizations.
     */
    boolean isAppPermitted(String packageName);

    PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag);
}
