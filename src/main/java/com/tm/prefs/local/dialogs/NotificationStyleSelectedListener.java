package com.tm.prefs.local.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.tm.prefs.local.LocalPrefs;
import com.tm.widget.NotificationController;

/**
 * Keeps the chosen entry of the background speed notification's NotificationStyle spinner.
 */
class NotificationStyleSelectedListener implements AdapterView.OnItemSelectedListener {

	NotificationStyleSelectedListener(EnableBackgroundSpeedTestDialog dialog, NotificationController controller) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		LocalPrefs.setNotificationStyleSelection(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
