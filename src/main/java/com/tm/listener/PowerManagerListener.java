/*
 * Callback contract for doze-mode and power-save-mode changes reported by PowerManagerObserver.
 */
package com.tm.listener;

import com.tm.monitoring.battery.BatteryStates.DozeMode;
import com.tm.monitoring.battery.BatteryStates.PowerSaveMode;

public interface PowerManagerListener {

	void onDozeModeChanged(DozeMode dozeMode);
	void onPowerSaveModeChanged(PowerSaveMode powerSaveMode);
}
