package com.tm.monitoring.scheduler;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import com.tm.platform.ServiceLocator;

public abstract class Scheduler {

	/**
	 * The lock is static, so listener changes and notifications are serialized across all
	 * scheduler instances.
	 */
	private static final Object lock = new Object();
	private List<Listener> listeners = new ArrayList<>();

	/**
	 * Create and return scheduler, according to system version
	 * 
	 * @return new instance of scheduler
	 */
	public static Scheduler create() {
		// Alarm broadcasts are used below API 26; from API 26 on, JobScheduler is used.
		return ServiceLocator.getSdkVersion() < Build.VERSION_CODES.O ? new AlarmScheduler() : new JobServiceScheduler();
	}

	/**
	 * Adds the listener if it is not registered yet
	 */
	public void addListener(Listener listener) {
		synchronized (lock) {
			// Duplicates are detected by equals, so adding the same listener twice has no effect.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Notifies all listeners
	 */
	void notifyListeners(int id) {
		synchronized (lock) {
			if (!listeners.isEmpty()) {
				// The list is iterated under the lock. A listener that adds a new listener from
				// onAlarm would modify the list mid-iteration and throw
				// ConcurrentModificationException.
				for (Listener listener : listeners) {
					listener.onAlarm(id);
				}
			}
		}
	}

	/**
	 * Shedule periodically
	 * 
	 * @param intervalMs
	 *            interval in miliseconds
	 */
	public abstract void startPeriodic(int alarmId, long intervalMs);

	/**
	 * Schedule a single execution after the given delay.
	 * 
	 * @param intervalMs
	 *            delay in miliseconds
	 */
	public abstract void startOnce(int alarmId, long intervalMs);

	/**
	 * Stop all regular updates
	 */
	public abstract void cancel();

	/**
	 * Interface for alarm listener
	 */
	public interface Listener {
		/**
		 * Callback
		 */
		void onAlarm(int alarmId);
	}
}
