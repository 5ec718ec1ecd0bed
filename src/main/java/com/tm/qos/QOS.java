package com.tm.qos;

import android.telephony.ServiceState;

import java.util.Calendar;
import java.util.TreeMap;

/**
 * Quality of service: how long the phone was in service against the time it was watched, per day
 * (keyed by year and day of year), from the service state changes the monitor hands in.
 */
public class QOS {

	/** Per day: {milliseconds in service, milliseconds watched}. */
	private final TreeMap<Integer, long[]> days = new TreeMap<Integer, long[]>();
	private int state = ServiceState.STATE_OUT_OF_SERVICE;
	private long since = -1;

	private static int key(final Calendar cal) {
		return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
	}

	/** Books the time since the last change and takes the new state. */
	public synchronized void onServiceStateChanged(final int _state) {
		update();
		state = _state;
	}

	/** Books the time up to now in the days it passed. */
	public synchronized void update() {
		final long now = System.currentTimeMillis();
		if (since >= 0 && now > since) {
			final Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(since);
			long from = since;
			while (from < now) {
				final Calendar next = (Calendar) cal.clone();
				next.set(Calendar.HOUR_OF_DAY, 0);
				next.set(Calendar.MINUTE, 0);
				next.set(Calendar.SECOND, 0);
				next.set(Calendar.MILLISECOND, 0);
				next.add(Calendar.DATE, 1);
				final long to = Math.min(now, next.getTimeInMillis());
				long[] day = days.get(key(cal));
				if (day == null) {
					day = new long[2];
					days.put(key(cal), day);
				}
				if (state == ServiceState.STATE_IN_SERVICE) day[0] += to - from;
				day[1] += to - from;
				from = to;
				cal.setTimeInMillis(from);
			}
		}
		since = now;
	}

	public synchronized void clear() {
		days.clear();
		since = System.currentTimeMillis();
	}

	/** Percent of the watched time in service over the last {@code days} days up to today. */
	private synchronized double inService(final int count) {
		long in = 0, all = 0;
		final Calendar cal = Calendar.getInstance();
		for (int i = 0; i < count; ++i) {
			final long[] day = days.get(key(cal));
			if (day != null) {
				in += day[0];
				all += day[1];
			}
			cal.add(Calendar.DATE, -1);
		}
		return all > 0 ? 100.0 * in / all : 0.0;
	}

	public double get_inService_today() { return inService(1); }
	public double get_inService_week() { return inService(7); }
	public double get_inService_month() { return inService(30); }

	/** The service block of a connection test record: state and today's share in service. */
	public String triggerConnect() {
		update();
		return "qos{" + state + "#" + Math.round(get_inService_today()) + "}";
	}
}
