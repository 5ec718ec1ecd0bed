/*
 * Forwards battery-changed broadcasts to registered listeners. The first addListener registers
 * this receiver on the stored context with a filter for ACTION_BATTERY_CHANGED. onReceive then
 * hands each matching intent, unchanged, to every listener in a copied array.
 */
package com.tm.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.monitoring.Monitor;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ROBatteryObserver extends ROObservable {

    private List<BatteryChangedListener> listeners;
    private Context context;

    ROBatteryObserver(Context context) {
		listeners = new ArrayList<BatteryChangedListener>();
		tag += getClass().getName();
        this.context = context;
	}

    @Override
    public void onReceive(Context _context, Intent intent) {
        try{
            // Intents with other actions are ignored; an intent with a null action throws inside
            // the try and is reported to Monitor instead of escaping the receiver.
            if(intent!=null && intent.getAction().equals((Intent.ACTION_BATTERY_CHANGED))){
                notifyBatteryChanged(intent);
            }
        }
        catch (Exception e) {
            Monitor.reportException(e);
        }
    }

    @Override
    int listenerCount() {
        return listeners.size();
    }


	public void addListener(BatteryChangedListener listener) {
		synchronized (this) {
            // Checked before adding, so the receiver is registered only on the move from zero to
            // one listener, however many listeners follow.
            if(listenerCount() == 0) {
                Logger.debug(tag, "Register registeredListeners");
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                registerFilter(filter, context);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

	}

	private synchronized void notifyBatteryChanged(Intent batteryStatus) {
		BatteryChangedListener[] registeredListeners = getListeners();
		if (registeredListeners != null) {
			for (BatteryChangedListener listener : registeredListeners) {
				listener.onBatteryChanged(batteryStatus);
			}
		}
	}


	/**
	 * Returns a copy taken under the lock, so iterating it during notification is independent of
	 * later list changes.
	 */
	BatteryChangedListener[] getListeners() {
		synchronized (this) {
			BatteryChangedListener[] registeredListeners = new BatteryChangedListener[listeners.size()];
			listeners.toArray(registeredListeners);
			return registeredListeners;
		}
	}

}
