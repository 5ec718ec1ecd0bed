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

	/**
	 * Names the current and the last period of a usage statistics block: 0 month, 1 week, 2 day,
	 * 3 a number of days.
	 */
	public static void setPeriodLabels(int period, android.view.View parent) {
		final android.content.res.Resources res = parent.getResources();
		final int index = period >= 0 && period <= 3 ? period : 3;
		((android.widget.TextView) parent.findViewById(R.id.period_stats_current))
				.setText(res.getStringArray(R.array.evnedex_usage_periods_current)[index]);
		((android.widget.TextView) parent.findViewById(R.id.period_stats_last))
				.setText(res.getStringArray(R.array.evnedex_usage_periods_last)[index]);
	}

	/**
	 * Names the two rows of a usage statistics block: 0 data, 1 calls, 2 text messages.
	 */
	public static void setUsageTypeLabels(int usageType, android.view.View parent) {
		final int[][] names = { { R.string.evnedex_usage_mobile, R.string.evnedex_usage_wifi },
				{ R.string.evnedex_usage_outgoing, R.string.evnedex_usage_incoming },
				{ R.string.evnedex_usage_sent, R.string.evnedex_usage_received } };
		final int[] rows = names[usageType >= 0 && usageType <= 2 ? usageType : 0];
		((android.widget.TextView) parent.findViewById(R.id.period_stats_current_value_1)).setText(rows[0]);
		((android.widget.TextView) parent.findViewById(R.id.period_stats_last_value_1)).setText(rows[0]);
		((android.widget.TextView) parent.findViewById(R.id.period_stats_current_value_2)).setText(rows[1]);
		((android.widget.TextView) parent.findViewById(R.id.period_stats_last_value_2)).setText(rows[1]);
	}
}
