package com.tm.prefs.local.dialogs;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableLayout;

import com.tm.prefs.local.LocalPrefs;
import com.tm.widget.NotificationController;

/**
 * Turns the background speed notification on or off: its style rows show only while it is on.
 */
class SpeedNotificationToggleListener implements CompoundButton.OnCheckedChangeListener {

	private final TableLayout notificationStyle;
	private final NotificationController controller;

	SpeedNotificationToggleListener(EnableBackgroundSpeedTestDialog dialog, TableLayout notificationStyle,
			NotificationController controller) {
		this.notificationStyle = notificationStyle;
		this.controller = controller;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		LocalPrefs.setSpeedNotificationEnabled(isChecked);
		notificationStyle.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		if (isChecked) {
			controller.update(null, 0);
			controller.update(null, 1);
		} else {
			controller.cancel();
		}
	}
}
