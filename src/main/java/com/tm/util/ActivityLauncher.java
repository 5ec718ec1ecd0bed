package com.tm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.SparseArray;

import com.evnedex.tmplus.R;

import com.tm.monitoring.CoreMediator;

import java.io.File;

/**
 * The middle generation's helpers for its screens and dialogs.
 */
public final class ActivityLauncher {

	public ActivityLauncher() {
	}

	/**
	 * Layout of the small widgets: 1 data, 2 voice, 3 text messages.
	 */
	public static int getLayoutId(int widget) {
		switch (widget) {
			case 2:
				return R.layout.widget_small_voice;
			case 3:
				return R.layout.widget_small_sms;
			default:
				return R.layout.widget_small_data;
		}
	}

	public static CharSequence readAsset(AssetManager assets, String fileName) {
		return Utils2.readAssetFile(assets, fileName);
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

	public static String getVersion() {
		return getVersionName();
	}

	public static int getVersionCode() {
		return CoreMediator.getAppVersionCode();
	}

	public static void start(Activity activity, Class<?> screen) {
		activity.startActivity(new Intent(activity, screen));
	}

	/**
	 * Shares a file of the app's files directory: 0 the subject, 1 the text, 2 the file name.
	 */
	public static void share(SparseArray<String> data) {
		final Utils2.ExportData export = new Utils2.ExportData();
		export.subject = data.get(0);
		export.text = data.get(1);
		export.name = data.get(2);
		export.file = new File(CoreMediator.getContext().getFilesDir(), export.name);
		Utils2.shareExport(export);
	}
}
