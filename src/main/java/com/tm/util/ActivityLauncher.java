package com.tm.util;

import android.content.Context;

import com.tm.monitoring.CoreMediator;

/**
 * The middle generation's helpers for its screens and dialogs.
 */
public final class ActivityLauncher {

	private ActivityLauncher() {
	}

	/**
	 * Version name of the installed package, empty when it cannot be read.
	 */
	public static String getVersionName() {
		try {
			final Context context = CoreMediator.getContext();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getVersionCode() {
		return CoreMediator.getAppVersionCode();
	}
}
