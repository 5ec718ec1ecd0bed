package com.tm.netstats;

/**
 * Reads the connection tables into the list once its view is laid out.
 */
class RefreshRunnable implements Runnable {

	private final NetStatsActivity activity;

	RefreshRunnable(NetStatsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		NetStatsActivity.loadNetStats(activity);
	}
}
