package com.tm.scheduling.alarm;

import android.app.PendingIntent;

import com.tm.platform.ServiceLocator;

/**
 * Sets and cancels the middle generation's alarms through the platform's alarm access.
 */
public class AlarmController {

	public void cancel(PendingIntent operation) {
		ServiceLocator.getAlarm().cancel(operation);
	}

	public void schedule(PendingIntent operation, long delay) {
		ServiceLocator.getAlarm().schedule(operation, delay);
	}
}
