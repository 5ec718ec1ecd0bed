package com.tm.netstats;

/**
 * The first reading of the connection tables, as a refresh.
 */
final class StartupRunnable extends RefreshRunnable {

	StartupRunnable(NetStatsActivity activity) {
		super(activity);
	}
}
