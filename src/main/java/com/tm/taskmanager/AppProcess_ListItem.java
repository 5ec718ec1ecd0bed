package com.tm.taskmanager;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.tm.ui.ProcessInfo;

/**
 * A row of the old task manager: the running process record under the names the list reads,
 * and whether the user has selected it.
 */
public class AppProcess_ListItem extends ProcessInfo {

	public final String sApplicationLabel;
	public final int iMemSizekBytes;
	public final ActivityManager.RunningAppProcessInfo m_rapi;
	public final ApplicationInfo m_appInfo;
	public final Drawable ApplicationIcon;
	public boolean IsSelected;

	public AppProcess_ListItem(PackageManager _pm, ActivityManager _am, ActivityManager.RunningAppProcessInfo _rapi) {
		super(_pm, _am, _rapi);
		sApplicationLabel = appLabel;
		iMemSizekBytes = (int) (memoryBytes / 1024);
		m_rapi = runningInfo;
		m_appInfo = appInfo;
		ApplicationIcon = icon;
	}
}
