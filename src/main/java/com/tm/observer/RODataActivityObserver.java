/*
 * Forwards data activity direction values from the shared phone state listener to registered
 * listeners. LISTEN_DATA_ACTIVITY is requested when the first listener is added and released when
 * the last is removed. Each onDataActivity2 call passes the direction integer unchanged to a
 * snapshot of the listeners.
 */
package com.tm.observer;

import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;

import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RODataActivityObserver extends ROPhoneStateObserver {
	private List<DataActivityChangedListener> listeners;

	RODataActivityObserver() {
		listeners = new ArrayList<DataActivityChangedListener>();
		tag += getClass().getName();
	}

	@Override
	int listenerCount() {
		return listeners.size();
	}

    @Override
	public void onDataActivity2(int direction) {
		// Keeps the empty base hook in the call chain before notifying.
		super.onDataActivity2(direction);
		notifyDataActivity(direction);
	}

	public void addListener(DataActivityChangedListener listener) {
		synchronized (this) {
			if(listenerCount() == 0) {
				Logger.debug(tag, "Register RODataActivityChangedListener");
				registerEvent(PhoneStateListener.LISTEN_DATA_ACTIVITY);
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Removing a listener that is not registered leaves the list unchanged. If the list is empty,
	 * the unregister still runs, and the base ignores an event it no longer records.
	 */
	public void removeListener(DataActivityChangedListener listener) {
		synchronized (this) {
			listeners.remove(listener);

			if(listenerCount() == 0) {
				Logger.debug(tag, "Unregister RODataActivityChangedListener");
				unregisterEvent(PhoneStateListener.LISTEN_DATA_ACTIVITY);
			}
		}
	}

    @VisibleForTesting
	protected void notifyDataActivity(int direction) {
		DataActivityChangedListener[] registeredListeners = getListeners();
		if (registeredListeners != null) {
            for (DataActivityChangedListener listener : registeredListeners) {
                listener.onDataActivityChanged(direction);
            }
		}

	}

	/**
	 * Copy taken under the lock, so listeners may add or remove themselves during their callback.
	 */
	DataActivityChangedListener[] getListeners() {
		synchronized (this) {
			DataActivityChangedListener[] registeredListeners = new DataActivityChangedListener[listeners.size()];
			listeners.toArray(registeredListeners);
			return registeredListeners;
		}
	}

}
