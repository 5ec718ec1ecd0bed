package com.tm.observer;

import android.content.Intent;

/**
 * Told of each battery status broadcast.
 */
public interface BatteryChangedListener {
	void onBatteryChanged(Intent batteryStatus);
}
