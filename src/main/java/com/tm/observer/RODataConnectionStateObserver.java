/*
 * Forwards the data connection state together with the network type to registered listeners.
 * LISTEN_DATA_CONNECTION_STATE is requested on the first addListener and released on the last
 * removeListener. The base listener routes the two-argument onDataConnectionStateChanged to
 * onDataConnectionStateWithType, which is overridden here. The one-argument variant reaches an
 * empty base hook and produces no notification.
 */
package com.tm.observer;

import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;

import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RODataConnectionStateObserver extends ROPhoneStateObserver {
	private List<DataConnectionStateChangedListener> listeners;

	RODataConnectionStateObserver() {
		listeners = new ArrayList<DataConnectionStateChangedListener>();
		tag += getClass().getName();
	}

	@Override
	int listenerCount() {
		return listeners.size();
	}


	@Override
	public void onDataConnectionStateWithType(int connectionState, int networkType) {
		notifyConnectionState(connectionState, networkType);
	}

	@VisibleForTesting
	protected void notifyConnectionState(int connectionState, int networkType) {
		// Works on a copy taken under the lock, so listeners may add or remove themselves during
		// the callback.
		DataConnectionStateChangedListener[] registeredListeners = getListeners();
		if (registeredListeners != null) {
            for (DataConnectionStateChangedListener listener : registeredListeners) {
                listener.onDataConnectionStateChanged(connectionState, networkType);
            }
		}
	}

	public void addListener(DataConnectionStateChangedListener listener) {
		synchronized (this) {
			// Registration happens only on the move from zero to one listener.
			if(listenerCount() == 0) {
				Logger.debug(tag, "Register RODataConnectionStateChangedListener");
				registerEvent(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(DataConnectionStateChangedListener listener) {
		synchronized (this) {
			listeners.remove(listener);

			if(listenerCount() == 0) {
				Logger.debug(tag, "Unregister RODataConnectionStateChangedListener");
				unregisterEvent(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			}

		}
	}


	DataConnectionStateChangedListener[] getListeners() {
		synchronized (this) {
			DataConnectionStateChangedListener[] registeredListeners = new DataConnectionStateChangedListener[listeners.size()];
			listeners.toArray(registeredListeners);
			return registeredListeners;
		}
	}
}
