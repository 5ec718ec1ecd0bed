package com.tm.scheduling;

import com.tm.scheduling.alarm.AlarmController;

/**
 * Hands out the alarm controller.
 */
public final class AlarmRegistry {

	private static final AlarmController controller = new AlarmController();

	private AlarmRegistry() {
	}

	public static AlarmController getAlarmController() {
		return controller;
	}
}
