/*
 * Fans events out to registered listeners, keeping one list per listener kind in static fields, so
 * every instance of the dispatcher shares the same registrations. Each add method registers a
 * listener once. Each notify or deliver method locks the matching list and calls one callback on
 * every entry, in insertion order, on the caller's thread. Because delivery holds the list's lock,
 * an add or remove from another thread waits until the loop ends.
 */
package com.tm.monitoring;

import com.tm.limit.Limit;
import com.tm.limit.LimitListener;
import com.tm.listener.RoamingListener;
import com.tm.monitoring.calls.billing.CallAggregator.CallRecord;
import com.tm.monitoring.data.DailyUsageProvider.DayUsage;
import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.monitoring.feedback.IncidentTicketListener;
import com.tm.roaming.RoamingDetector.RoamingState;
import com.tm.sampling.SampleListener;
import com.tm.traffic2.TrafficRequestFactory.TrafficHistoryEntry;

import java.util.ArrayList;

public class MonitoringEventDispatcher {

	/**
	 * Shared by all three deliverResult overloads, each of which picks a different ResultListener
	 * callback.
	 */
	private static final ArrayList<ResultListener> s_callListeners = new ArrayList<>();
	private static final ArrayList<RoamingListener> s_traceListeners = new ArrayList<>();
	private static final ArrayList<LimitListener> s_dataListeners = new ArrayList<>();
	private static final ArrayList<SampleListener> s_batteryListeners = new ArrayList<>();
	private static final ArrayList<LevelListener> s_levelListeners = new ArrayList<>();
	private static final ArrayList<IncidentTicketListener> s_eventListeners = new ArrayList<>();

	/**
	 * Hands out the shared list itself, so callers see and change the same registrations that
	 * deliverResult iterates.
	 */
	public ArrayList<ResultListener> getListeners() {
		return s_callListeners;
	}

	/**
	 * Duplicates are judged by equals through contains, so adding the same listener twice keeps
	 * one entry, and it is called once per event.
	 */
	public void addListener(ResultListener listener) {
		synchronized (s_callListeners) {
			if (!s_callListeners.contains(listener))
				s_callListeners.add(listener);
		}
	}

	public void addListener(LimitListener listener) {
		synchronized (s_dataListeners) {
			if (!s_dataListeners.contains(listener))
				s_dataListeners.add(listener);
		}
	}

	public void addListener(SampleListener listener) {
		synchronized (s_batteryListeners) {
			if (!s_batteryListeners.contains(listener))
				s_batteryListeners.add(listener);
		}
	}

	/**
	 * Removing a listener that is not registered leaves the list unchanged.
	 */
	public void removeListener(SampleListener listener) {
		synchronized (s_batteryListeners) {
			if (s_batteryListeners.contains(listener))
				s_batteryListeners.remove(listener);
		}
	}

	public void addListener(LevelListener listener) {
		synchronized (s_levelListeners) {
			if (!s_levelListeners.contains(listener))
				s_levelListeners.add(listener);
		}
	}

	/**
	 * Listeners are called in the order they were added. The isEmpty check only skips a loop that
	 * would do nothing on an empty list.
	 */
	public void notifyLevelChanged(int level) {
		synchronized (s_levelListeners) {
			if (!s_levelListeners.isEmpty()) {
				for (LevelListener listener : s_levelListeners) {
					listener.onLevelChanged(level);
				}
			}
		}
	}

	public void notifyLevelRangeChanged(int levelFrom, int levelTo) {
		synchronized (s_levelListeners) {
			if (!s_levelListeners.isEmpty()) {
				for (LevelListener listener : s_levelListeners) {
					listener.onLevelRangeChanged(levelFrom, levelTo);
				}
			}
		}
	}

	/**
	 * A download reaches sample listeners as onStarted with the given timestamp.
	 */
	public void recordDownload(long timeStamp) {
		synchronized (s_batteryListeners) {
			if (!s_batteryListeners.isEmpty()) {
				for (SampleListener listener : s_batteryListeners) {
					listener.onStarted(timeStamp);
				}
			}
		}
	}

	/**
	 * An upload reaches sample listeners as onStopped.
	 */
	public void recordUpload(long timeStamp) {
		synchronized (s_batteryListeners) {
			if (!s_batteryListeners.isEmpty()) {
				for (SampleListener listener : s_batteryListeners) {
					listener.onStopped(timeStamp);
				}
			}
		}
	}

	/**
	 * The overload is chosen at compile time from the static type of the second argument; a
	 * TrafficHistoryEntry goes to onDataCounterChanged.
	 */
	public void deliverResult(long timeStamp, TrafficHistoryEntry oEvent) {
		synchronized (s_callListeners) {
			if (!s_callListeners.isEmpty()) {
				for (ResultListener listener : s_callListeners) {
					listener.onDataCounterChanged(timeStamp, oEvent);
				}
			}
		}
	}

	/**
	 * A CallRecord goes to onCallCounterChanged.
	 */
	public void deliverResult(long timeStamp, CallRecord entry) {
		synchronized (s_callListeners) {
			if (!s_callListeners.isEmpty()) {
				for (ResultListener listener : s_callListeners) {
					listener.onCallCounterChanged(timeStamp, entry);
				}
			}
		}
	}

	/**
	 * A DayUsage goes to onSmsCounterChanged.
	 */
	public void deliverResult(long timeStamp, DayUsage entry) {
		synchronized (s_callListeners) {
			if (!s_callListeners.isEmpty()) {
				for (ResultListener listener : s_callListeners) {
					listener.onSmsCounterChanged(timeStamp, entry);
				}
			}
		}
	}

	/**
	 * Limit events are passed unchanged to every LimitListener; onWarningReached below uses the
	 * same list.
	 */
	public void onLimitReached(Limit limit) {
		synchronized (s_dataListeners) {
			if (!s_dataListeners.isEmpty()) {
				for (LimitListener listener : s_dataListeners) {
					listener.onLimitReached(limit);
				}
			}
		}
	}

	public void onWarningReached(Limit limit) {
		synchronized (s_dataListeners) {
			if (!s_dataListeners.isEmpty()) {
				for (LimitListener listener : s_dataListeners) {
					listener.onWarningReached(limit);
				}
			}
		}
	}

	/**
	 * Delivers the roaming state to each RoamingListener while holding that list's lock.
	 */
	public void notifyRoamingChanged(RoamingState entry) {
		synchronized (s_traceListeners) {
			if (!s_traceListeners.isEmpty()) {
				for (RoamingListener listener : s_traceListeners) {
					listener.onRoamingChanged(entry);
				}
			}
		}
	}

	/**
	 * The ticket is not stored here; each registered listener gets onTicket at once, on the
	 * calling thread.
	 */
	public void enqueue(IncidentTicket incidentTicket) {
		synchronized (s_eventListeners) {
			if (!s_eventListeners.isEmpty()) {
				for (IncidentTicketListener listener : s_eventListeners) {
					listener.onTicket(incidentTicket);
				}
			}
		}
	}
}
