package com.tm.listener;

import android.content.Intent;

/**
 * Callback receiving the raw battery-changed broadcast intent.
 */
public interface BatteryListener {
    void onBatteryChanged(Intent intent);
}
