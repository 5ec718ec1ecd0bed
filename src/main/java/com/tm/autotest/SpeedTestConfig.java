package com.tm.autotest;

/**
 * The steps of a speed test of the engineering test plan and its run conditions. The
 * {@link TestManager} runs the app's speed test with these steps.
 */
public class SpeedTestConfig extends AutoTestConfig {

    private static final String KEY_SPEEDTEST = "speedtest";
    private static final String KEY_MIN_BATTERY = "minbattery";

    public void setIcmpPingEnabled(boolean enabled) {
        setPingEnabled(enabled);
    }

    public void setSpeedTestEnabled(boolean enabled) {
        update(KEY_SPEEDTEST, enabled);
    }

    public boolean isSpeedTestEnabled() {
        return getBool(KEY_SPEEDTEST, true);
    }

    /**
     * Battery percentage at or below which the test does not start unless the device is charging;
     * -1 for no limit.
     */
    public void setMinBatteryLevel(int level) {
        update(KEY_MIN_BATTERY, level);
    }

    int getMinBatteryLevel() {
        return getInt(KEY_MIN_BATTERY, -1);
    }

    public void setAutomatic(boolean automatic) {
        update("type", automatic ? "automatic" : "manual");
    }
}
