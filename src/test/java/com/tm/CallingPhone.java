package com.tm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * For tests of automatic calls: the host app asks for CALL_PHONE and the user grants it, on a
 * phone of Android 8, where apps may still dial and hang up.
 */
public final class CallingPhone {

	private CallingPhone() {
	}

	/** Returns the SDK level to give back to {@link #restore(int)}. */
	public static int allowCalls(Application app) {
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		int n = info.requestedPermissions.length;
		info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, n + 1);
		info.requestedPermissions[n] = Manifest.permission.CALL_PHONE;
		info.requestedPermissionsFlags = Arrays.copyOf(info.requestedPermissionsFlags, n + 1);
		info.requestedPermissionsFlags[n] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
		return sdk;
	}

	public static void restore(int sdk) {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	/** The phone's alarm service fires the call generator's alarm for the action; returns its time, -1 if none was set. */
	public static long fire(Application app, String action) {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		long time = -1;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				time = alarm.getTriggerAtMs();
				alarms.fireAlarm(alarm);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return time;
	}
}
