package com.tm.netstats;

import android.view.View;
import android.widget.AdapterView;

import com.tm.prefs.local.LocalPreferences;

/**
 * The connections chosen in the configuration dialog: all, open ones, or the others.
 */
final class ConnectionSelectedListener implements AdapterView.OnItemSelectedListener {

	ConnectionSelectedListener(NetStatsActivity activity) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		LocalPreferences.setNetStatsConnectionSelection(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
