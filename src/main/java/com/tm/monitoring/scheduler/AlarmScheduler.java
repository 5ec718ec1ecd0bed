/*
 * Scheduler for versions that use alarms: each start builds a broadcast PendingIntent carrying the
 * alarm id and hands it to SystemInfo.scheduleIntent, and a receiver registered at runtime turns
 * the broadcast into listener calls. Periodic timing works by re-arming: when a broadcast marked
 * periodic arrives, the receiver schedules the next one after rearmIntervalMs. cancel unregisters
 * that receiver, so later broadcasts reach no listener, and the next start registers a fresh one.
 */
package com.tm.monitoring.scheduler;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;
import com.tm.util.DataCodec;

public class AlarmScheduler extends Scheduler {

	private String actionName = null;
	private BroadcastReceiver receiver = null;
	private PendingIntent pendingIntent = null;
	/**
	 * Read only when the receiver re-arms, and startOnce leaves it unchanged.
	 */
	private long rearmIntervalMs = 0;

	@Override
	public void startPeriodic(int alarmId, long intervalMs) {
		rearmIntervalMs = intervalMs;
		scheduleReceiver(intervalMs);
		PendingIntent operation = buildPendingIntent(true, alarmId);
		SystemInfo.scheduleIntent(operation, intervalMs);
	}

	@Override
	public void startOnce(int alarmId, long intervalMs) {
		scheduleReceiver(intervalMs);
		PendingIntent operation = buildPendingIntent(false, alarmId);
		SystemInfo.scheduleIntent(operation, intervalMs);
	}

	@Override
	public void cancel() {
		unregisterAlarmReceiver();
	}

	private void scheduleReceiver(final long intervalMs) {
		// The receiver is registered only once per instance. Later start calls reuse it, and the
		// latest interval given to startPeriodic is the re-arm interval.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null && intent.getAction().equals(getActionName())) {
						// An intent without the id extra is reported as alarm 0.
						int alarmId = intent.getIntExtra("EXTRA_ALARM_ID", 0);
						notifyListeners(alarmId);
						// Only intents built for startPeriodic or for an earlier re-arm carry this
						// extra, so one-shot alarms end here.
						if (intent.getBooleanExtra("EXTRA_PERIODIC", false)) {
							PendingIntent operation = buildPendingIntent(true, alarmId);
							SystemInfo.scheduleIntent(operation, rearmIntervalMs);
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(getActionName());
			CoreMediator.getContext().registerReceiver(receiver, intentFilter);
		}
	}

	private void unregisterAlarmReceiver() {
		if (receiver != null) {
			try {
				CoreMediator.getContext().unregisterReceiver(receiver);
			} catch (IllegalArgumentException ignored) {
			}
			receiver = null;
		}
	}

	private PendingIntent buildPendingIntent(boolean isPeriodic, int alarmId) {
		// Rebuilt on every call so the extras always match the given alarmId and isPeriodic.
		// Implicit within the app, as the receiver is registered at runtime
		Intent intent = new Intent(getActionName());
		intent.setPackage(CoreMediator.getPackageName());
		intent.putExtra("EXTRA_ALARM_ID", alarmId);
		if (isPeriodic) {
			intent.putExtra("EXTRA_PERIODIC", true);
		}
		// Request code 0 with the same action and package makes every call return the same
		// PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras. The next broadcast
		// therefore carries the alarm id and periodic flag of the latest call.
		pendingIntent = PendingIntent.getBroadcast(CoreMediator.getContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	private String getActionName() {
		if (actionName == null) {
			// The action string is cached after the first call, so the filter and every intent use
			// the same one.
			actionName = DataCodec.prefixWithAppId("alarm.service.update");
		}
		return actionName;
	}


}
