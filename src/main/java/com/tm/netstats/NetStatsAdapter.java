package com.tm.netstats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnedex.tmplus.R;
import com.tm.usage.UsageFormat;
import com.tm.usage.UsageRecord;

import java.util.Collections;

/**
 * Rows of the connection list: the owning app's icon and name (System for the system's uids),
 * the protocol, local and remote end and state; a tap asks for the remote host's information.
 */
final class NetStatsAdapter extends ArrayAdapter<Object> {

	private final int layout;
	private final PackageManager packageManager;

	NetStatsAdapter(Context context, int layout, PackageManager packageManager) {
		super(context, layout);
		this.layout = layout;
		this.packageManager = packageManager;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		final UsageRecord record = (UsageRecord) getItem(position);
		String name = "System";
		ImageView icon = (ImageView) row.findViewById(R.id.netstats_icon);
		icon.setImageResource(R.drawable.ic_android);
		if (record.getUid() > 12) {
			final String packageName = packageManager.getNameForUid(record.getUid());
			name = packageName != null ? packageName : "uid: " + record.getUid();
			try {
				icon.setImageDrawable(packageManager.getApplicationIcon(packageName));
				name = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
			} catch (Exception e) {
				// not an installed package: the uid's name and the plain icon stay
			}
		}
		((TextView) row.findViewById(R.id.netstats_app)).setText(name);
		((TextView) row.findViewById(R.id.netstats_connection)).setText(record.getProtocol() + " "
				+ UsageFormat.formatAddress(record.getLocalAddress()) + ":" + record.getLocalPort() + " → "
				+ record.getName() + " (" + record.getState() + ")");
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NetStatsActivity.requestRemoteInfo(Collections.singletonList(record));
			}
		});
		return row;
	}
}
