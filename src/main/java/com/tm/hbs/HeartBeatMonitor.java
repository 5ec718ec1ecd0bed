package com.tm.hbs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tm.monitoring.CoreMediator;
import com.tm.util.NetworkRequests;
import com.tm.util.ReportSettings;

/**
 * While the monitoring is deactivated, tells the server now and then that the app is still
 * installed: a heartbeat report on start and on a heartbeat broadcast, at most one a day.
 */
public class HeartBeatMonitor extends BroadcastReceiver {

	private static final long INTERVAL_MS = 24 * 60 * 60 * 1000L;

	private boolean started;

	private long lastBeat = -INTERVAL_MS;

	public static HeartBeatMonitor create(Context context) {
		return new HeartBeatMonitor();
	}

	public synchronized void start() {
		started = true;
		beat();
	}

	public synchronized void stop() {
		started = false;
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (started) {
			beat();
		}
	}

	private void beat() {
		final long now = SystemClock.elapsedRealtime();
		if (now - lastBeat >= INTERVAL_MS) {
			lastBeat = now;
			final StringBuilder sb = new StringBuilder();
			CoreMediator.appendNetworkState(sb, null);
			NetworkRequests.runAsync(new ReportSettings(null).setReportType(ReportSettings.ReportType.HEART_BEAT_OFF).setSubtag(sb.toString()));
		}
	}
}
