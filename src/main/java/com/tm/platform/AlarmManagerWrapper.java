/*
 * Wraps AlarmManager behind AlarmAccess with a lazily fetched service, and every call does nothing
 * when that service is unavailable. setDelayedAlarm replaces any pending alarm for the same
 * PendingIntent. It then schedules a wakeup delay milliseconds after
 * SystemInfo.getCurrentTimestamp(), using the most exact method the platform allows.
 */
package com.tm.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.tm.system.SystemInfo;
import com.tm.util.Logger;

public class AlarmManagerWrapper implements com.tm.platform.api.AlarmAccess {

    private Context context;
    private AlarmManager alarmManager;

    AlarmManagerWrapper(Context context) {
        this.context = context;
    }

    private AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
        }

        return alarmManager;
    }

    @Override
    public void cancelAlarm(PendingIntent operation) {
        if (getAlarmManager() != null) {
            alarmManager.cancel(operation);
        }
    }

    @Override
    public void setAlarm(int type, long triggerAtMillis, PendingIntent operation) {
        if (getAlarmManager() != null) {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }

    @Override
    public void setDelayedAlarm(PendingIntent intent, long delay) {
        if (getAlarmManager() == null) {
            return;
        }

        if (intent != null) {
            Logger.log(SystemInfo.class.getSimpleName(), "cancel alarm for event delay");
            // Cancelling first means repeated calls with the same intent keep only the newest
            // trigger time.
            alarmManager.cancel(intent);
        }

        boolean closeEnough = false;

        try {
            int version = ServiceLocator.getSdkVersion();
            // KitKat through Lollipop use setExact, and from M on setExactAndAllowWhileIdle also
            // fires during Doze. Below KitKat neither branch runs and closeEnough stays false.
            if (version >= Build.VERSION_CODES.KITKAT
                    && version < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        SystemInfo.getCurrentTimestamp() + delay, intent);
                // Set only after the call returns, so a setExact that throws leaves it false and
                // triggers the fallback below.
                closeEnough = true;
            }
            else if (version >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        SystemInfo.getCurrentTimestamp() + delay, intent);
                closeEnough = true;
            }
        }
        catch (Exception e) {
            Logger.log(AlarmManagerWrapper.class.getSimpleName(),
                    "could not invoke AlarmManager.setExact");
        }

        // Fall back to an inexact alarm
        if (!closeEnough) {
            // Example: with delay 60000 the alarm targets one minute after the current timestamp,
            // though the platform may shift an inexact alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    SystemInfo.getCurrentTimestamp() + delay, intent);
        }

        Logger.log(AlarmManagerWrapper.class.getSimpleName(), "alarm  for delayed event set");
    }
}
