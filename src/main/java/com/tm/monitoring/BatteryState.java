package com.tm.monitoring;

import com.tm.monitoring.battery.BatteryTraceEntry;

/**
 * The battery as the monitoring last saw it.
 */
public final class BatteryState {

    private BatteryState() {
    }

    private static BatteryTraceEntry current() {
        return CoreMediator.getInstance().getMonitorStats();
    }

    /**
     * The charger plugged in (BatteryManager's BATTERY_PLUGGED_* value), 0 on battery.
     */
    public static int getPlugState() {
        return current().getPlugged();
    }

    /**
     * Charge in percent.
     */
    public static int getLevel() {
        return current().getLevel();
    }
}
