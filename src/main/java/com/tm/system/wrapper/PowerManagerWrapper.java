package com.tm.system.wrapper;

import android.os.PowerManager;

/**
 * The middle generation's name for the power service access ({@link com.tm.platform.api.LocationAccess}).
 */
public interface PowerManagerWrapper {

    PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag);
}
