package com.tm.system;

import com.tm.platform.ServiceLocator;
import com.tm.system.wrapper.AlarmManagerWrapper;
import com.tm.system.wrapper.PowerManagerWrapper;

/**
 * The middle generation's access to the system services, as the service locator holds them.
 */
public final class SystemServices {

    private SystemServices() {
    }

    public static AlarmManagerWrapper getAlarmManager() {
        return ServiceLocator.getAlarm();
    }

    public static PowerManagerWrapper getPowerManager() {
        return ServiceLocator.getLocation();
    }
}
