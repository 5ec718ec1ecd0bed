package com.tm.platform.api;

import android.app.PendingIntent;

public interface AlarmAccess extends com.tm.system.wrapper.AlarmManagerWrapper {

    void cancelAlarm(PendingIntent operation);

    void setAlarm(int type, long triggerAtMillis, PendingIntent operation);

    void setDelayedAlarm(PendingIntent intent, long delay);

    default void cancel(PendingIntent operation) {
        cancelAlarm(operation);
    }

    default void set(int type, long triggerAtMillis, PendingIntent operation) {
        setAlarm(type, triggerAtMillis, operation);
    }

    default void schedule(PendingIntent intent, long delay) {
        setDelayedAlarm(intent, delay);
    }
}
