package com.tm.tracking;

import com.tm.monitoring.CoreMediator;
import com.tm.traffic2.ServiceTrace;

/**
 * Records the service's life events in the core's service trace.
 */
public class Events {

	/**
	 * The service trace's events under the middle generation's names.
	 */
	public enum Event {
		OnStartFromRebootIntent, OnStartFromAlarmManager, OnStartFromUserInteraction, OnStartFromAndroidSystem,
		OnFinishByROContext, OnFinishByStopSelf, OnCreate, OnStartCommand, OnLowMemory, OnTrimMemory,
		OnTaskRemoved, OnDestroy
	}

	public void record(Event event) {
		final CoreMediator core = CoreMediator.getInstance();
		if (core != null && event != null) {
			core.getServiceEventTracker().trace(ServiceTrace.ServiceEvent.valueOf(event.name()));
		}
	}

	public void onEvent(Event event) {
		record(event);
	}
}
