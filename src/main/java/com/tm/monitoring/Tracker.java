package com.tm.monitoring;

import com.tm.tracking.UidCleaner;
import com.tm.util.Logger;

/**
 * The RO service's handle on the core's trace engine: it starts and stops the engine and passes
 * the service's broadcasts on. Package and background-restriction broadcasts also reach the
 * engine's own observers, which do that work.
 */
public class Tracker {

	private static final String TAG = "RO.Tracker";

	/**
	 * Set once the engine was stopped; the service then ignores its broadcasts.
	 */
	volatile boolean suspended;

	private final UidCleaner uidCleaner = new UidCleaner();

	void start() {
		suspended = false;
		CoreController.startCore();
	}

	void stop() {
		suspended = true;
		CoreController.stopCore();
		if (Monitor.instance != null && Monitor.instance.serviceListener != null) {
			Monitor.instance.serviceListener.onServiceStopped();
		}
	}

	/**
	 * The service's alarm tick: the engine writes its traces.
	 */
	void onAlarmTick() {
		CoreMediator.getTrimMemoryHandler().onTrimMemory();
	}

	void onRestrictBackgroundChanged() {
		Logger.log(TAG, "background restriction changed");
	}

	/**
	 * A widget asked for fresh figures.
	 */
	void onUpdateRequested() {
		Monitor.getInstance().updateWidgetData();
	}

	UidCleaner getUidCleaner() {
		return uidCleaner;
	}
}
