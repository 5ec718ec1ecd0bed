package com.tm.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.appusage.AppUsageEntry;
import com.tm.appusage.PeriodType;
import com.tm.speedtest.SpeedRating;
import com.tm.traffic2.AppTraffic;

import java.util.List;

/**
 * Rows of the app details list: the app's icon and label, and its mobile and Wi-Fi traffic of the
 * period.
 */
final class AppUsageAdapter extends ArrayAdapter<AppUsageEntry> {

	private final int layout;
	private final PeriodType period;

	AppUsageAdapter(Context context, int layout, List<AppUsageEntry> entries, PeriodType period) {
		super(context, layout, entries);
		this.layout = layout;
		this.period = period;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		final AppUsageEntry entry = getItem(position);
		final AppTraffic traffic = entry.getTraffic(period);
		((TextView) row.findViewById(R.id.app_usage_label)).setText(entry.getLabel());
		((ImageView) row.findViewById(R.id.app_usage_icon)).setImageDrawable(traffic != null ? traffic.getIcon() : null);
		final Context context = getContext();
		((TextView) row.findViewById(R.id.app_usage_mobile)).setText(
				SpeedRating.formatBytes(context, traffic != null ? traffic.getForegroundTotal() : 0, 1));
		((TextView) row.findViewById(R.id.app_usage_wifi)).setText(
				SpeedRating.formatBytes(context, traffic != null ? traffic.getBackgroundTotal() : 0, 1));
		return row;
	}
}
