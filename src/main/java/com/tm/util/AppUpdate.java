/*
 * Sets local preference flags from update-listener callbacks: an update or a fresh install both
 * request the what's-new view, and a fresh install also enables the speed notification and stores
 * its install time.
 */
package com.tm.util;

import com.tm.monitoring.TMUpdateListener;
import com.tm.prefs.local.LocalPreferences;

public class AppUpdate implements TMUpdateListener {
	@Override
	public void onAppUpdate() {
		LocalPreferences.setShowWhatsNewView(true);
	}

	@Override
	public void onAppNewInstalled() {
		LocalPreferences.setShowWhatsNewView(true);
		LocalPreferences.updateSpeedNotification(true);
		// The stored time is epoch milliseconds from the system clock.
		LocalPreferences.updateSpeedNotificationInstalledTs(System.currentTimeMillis());
	}
}
