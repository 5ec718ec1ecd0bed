/*
 * Gathers display details for one running process: an importance key and label, the application
 * info, name, label, icon and uid, and its memory use. The constructor looks up the application by
 * the first package of the process, or by the process name when no package is listed. If that
 * lookup fails, the process name stands in for the package name and label, and the process uid is
 * used.
 */
package com.tm.ui;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Debug;

import com.tm.util.Logger;

/**
 * Represents all relevant process information
 */
@SuppressWarnings("deprecation")
public class ProcessInfo {

	public final String importanceKey;
	public final String importanceLabel;
	public long memoryBytes;
	public ActivityManager.RunningAppProcessInfo runningInfo;
	public final String packageName;
	public final String appLabel;
	public Drawable icon = null;
	public ApplicationInfo appInfo;
	public final int uid;

	/**
	 * Constructor for a new running process record
	 */
	public ProcessInfo(PackageManager packageManager, ActivityManager activityManager,
			ActivityManager.RunningAppProcessInfo info) {
		// Start internal reference
		this.runningInfo = info;
		//  Set level of importance
		switch (info.importance) {
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
				importanceKey = "F";
				importanceLabel = "Foreground";
				break;
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
				importanceKey = "V";
				importanceLabel = "Visible";
				break;
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
				importanceKey = "S";
				importanceLabel = "Service";
				break;
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
				importanceKey = "B";
				importanceLabel = "Background";
				break;
			// Any importance value other than the four above falls here.
			default:
				importanceKey = "E";
				importanceLabel = "Empty";
				break;
		}
		try {
			if (info.pkgList != null && info.pkgList.length > 0) {
				appInfo = packageManager.getApplicationInfo(info.pkgList[0], PackageManager.GET_META_DATA);
			}
			else {
				appInfo = packageManager.getApplicationInfo(info.processName, PackageManager.GET_META_DATA);
			}
		}
		catch (Exception ex) {
			appInfo = null;
			Logger.e("RO.TaskManager", "could not get application info: " + ex.getMessage());
		}
		// Set basic properties according to application info
		if (appInfo != null) {
			this.packageName = appInfo.packageName;
			this.appLabel = packageManager.getApplicationLabel(appInfo).toString();
			this.icon = packageManager.getApplicationIcon(appInfo);
			this.uid = appInfo.uid;
		}
		else {
			this.packageName = info.processName;
			this.appLabel = info.processName;
			this.uid = info.uid;
			try {
				// The icon lookup by process name can fail on its own; the icon is then null.
				this.icon = packageManager.getApplicationIcon(info.processName);
			}
			catch (Exception ex) {
				Logger.e("RO.TaskManager", "could not get application icon: " + ex.getMessage());
				this.icon = null;
			}
		}
		// Try to load memory information
		long memory = 0;
		// Memory is the sum of total PSS over the returned entries; a failure leaves it at 0.
		try {
			Debug.MemoryInfo[] memoryInfoArray = activityManager
					.getProcessMemoryInfo(new int[]{info.pid});
			for (Debug.MemoryInfo memoryInfo : memoryInfoArray) {
				memory += memoryInfo.getTotalPss();
			}
		}
		catch (Exception ex) {
			Logger.logException("RO.TaskManager", ex);
		}
		// Total PSS is in kilobytes, so 2500 kB gives 2,560,000 bytes.
		memoryBytes = memory * 1024;
	}
}
