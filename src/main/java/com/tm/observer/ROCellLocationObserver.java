/*
 * Forwards cell location changes from the shared phone state listener to registered listeners. The
 * first added listener turns on LISTEN_CELL_LOCATION through the base class, and removing the last
 * one turns it off. In between, each onCellLocationChanged2 call is passed to a copied array of
 * the listeners taken under this object's lock.
 */
package com.tm.observer;

import android.support.annotation.VisibleForTesting;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ROCellLocationObserver extends ROPhoneStateObserver {
	private List<CellLocationChangedListener> listeners;

	ROCellLocationObserver(){
		listeners = new ArrayList<CellLocationChangedListener>();
		tag += getClass().getName();
	}

	@Override
	int listenerCount() {
		return listeners.size();
	}

    @Override
    public void onCellLocationChanged2(CellLocation location) {
       // The base hook is empty, so it is not called; the location is passed on exactly as
       // received.
       notifyCellLocation(location);
    }

	public void addListener(CellLocationChangedListener listener) {
		synchronized (this) {
			// Checked before adding, so the event is requested once, on the move from zero to one
			// listener.
			if(listenerCount() == 0) {
				Logger.debug(tag, "Register ROCellLocationChangedListener");
				registerEvent(PhoneStateListener.LISTEN_CELL_LOCATION);
			}

			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(CellLocationChangedListener listener) {
		synchronized (this) {
			listeners.remove(listener);

			if(listenerCount() == 0) {
				Logger.debug(tag, "Unregister ROCellInfoChangedListener");
				unregisterEvent(PhoneStateListener.LISTEN_CELL_LOCATION);
			}
		}
	}

    @VisibleForTesting
	protected void notifyCellLocation(CellLocation cellLocation) {
		CellLocationChangedListener[] registeredListeners = getListeners();
		if (registeredListeners != null) {
            for (CellLocationChangedListener listener : registeredListeners) {
                listener.onCellLocationChanged(cellLocation);
            }
		}
	}


	/**
	 * Snapshot taken under the lock; notifyCellLocation iterates it without holding the lock.
	 */
	CellLocationChangedListener[] getListeners() {
		synchronized (this) {
			CellLocationChangedListener[] registeredListeners = new CellLocationChangedListener[listeners.size()];
			listeners.toArray(registeredListeners);
			return registeredListeners;
		}
	}
}
