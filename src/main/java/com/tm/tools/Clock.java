package com.tm.tools;

import com.tm.system.SystemInfo;

/**
 * Wall-clock and since-boot time of the device.
 */
public class Clock {

    public long currentTime() {
        return SystemInfo.getCurrentTimestamp();
    }

    public long elapsedTime() {
        return SystemInfo.getElapsedRealtime();
    }
}
