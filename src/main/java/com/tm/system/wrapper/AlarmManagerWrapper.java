package com.tm.system.wrapper;

import android.app.PendingIntent;

/**
 * The middle generation's name for the alarm service access ({@link com.tm.platform.api.AlarmAccess}).
 */
public interface AlarmManagerWrapper {

    void cancel(PendingIntent operation);
}
