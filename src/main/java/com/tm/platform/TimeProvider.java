package com.tm.platform;

import android.os.SystemClock;

import com.tm.platform.api.TimeAccess;

import java.util.Date;

/**
 * The system clocks.
 */
public class TimeProvider implements TimeAccess {

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public Date currentDate() {
        return new Date(currentTimeMillis());
    }
}
