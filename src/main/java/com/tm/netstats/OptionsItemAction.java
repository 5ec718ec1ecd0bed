package com.tm.netstats;

/**
 * The configuration entry of the options menu opens the configuration dialog.
 */
final class OptionsItemAction implements Runnable {

	private final NetStatsActivity activity;

	OptionsItemAction(NetStatsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		NetStatsActivity.showConfigurationDialog(activity);
	}
}
