package com.tm.widget;

import android.content.Context;

import com.tm.util.notification.NotificationHelper;

/**
 * The middle generation's handle on the background speed notification, shown by the app's
 * NotificationHelper.
 */
public class NotificationController {

	private final NotificationHelper helper;

	private NotificationController(Context context) {
		helper = NotificationHelper.getInstance(context);
	}

	public static NotificationController getInstance(Context context) {
		return new NotificationController(context);
	}

	/**
	 * Shows a speed in the notification, direction 0 the download and 1 the upload; a null speed
	 * shows that direction as not measured yet.
	 */
	public void update(Long speed, int direction) {
		final long value = speed != null ? speed : -1;
		if (direction == 0) {
			helper.onStarted(value);
		} else {
			helper.onStopped(value);
		}
	}

	public void cancel() {
		helper.cancelSpeedNotification();
	}
}
