package com.tm.netstats;

import android.view.View;
import android.widget.AdapterView;

/**
 * The refresh interval chosen in the configuration dialog (3, 5, 10, 30, 60 s, or only on
 * request).
 */
final class RefreshIntervalSelectedListener implements AdapterView.OnItemSelectedListener {

	RefreshIntervalSelectedListener(NetStatsActivity activity, int selection) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		NetStatsActivity.applyRefreshIntervalSelection(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
