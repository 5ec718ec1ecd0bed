package com.tm.observer;

import com.tm.monitoring.state.PowerManagerStates.ActivityState;
import com.tm.monitoring.state.PowerManagerStates.DozeState;

/**
 * Told of doze and power save changes.
 */
public interface PowerManagerChangedListener {
	void onDozeStateChanged(DozeState dozeState);

	void onPowerSaveStateChanged(ActivityState powerSaveState);
}
