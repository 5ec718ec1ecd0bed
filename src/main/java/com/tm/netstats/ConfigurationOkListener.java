package com.tm.netstats;

import android.app.AlertDialog;
import android.view.View;

/**
 * OK of the configuration dialog closes it and reads the connections again with the new choice.
 */
final class ConfigurationOkListener extends RemoteInfoOkListener {

	ConfigurationOkListener(NetStatsActivity activity, AlertDialog dialog) {
		super(activity, dialog);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (NetStatsActivity.handler != null) {
			NetStatsActivity.handler.sendEmptyMessage(600);
		}
	}
}
