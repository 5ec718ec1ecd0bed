package com.tm.observer;

import android.content.Context;

/**
 * Holds one observer per event source and hands listeners on to it. An observer is created with
 * its first listener and registers with the system while it has listeners.
 */
public class ObserverHub {

	private final Context context;
	private ROSignalStrengthObserver signalStrengthObserver;
	private ROCellInfoObserver cellInfoObserver;
	private ROCellLocationObserver cellLocationObserver;
	private ROBatteryObserver batteryObserver;
	private RODisplayStateObserver displayStateObserver;

	public ObserverHub(Context context) {
		this.context = context;
	}

	public synchronized void addListener(SignalStrengthListener listener) {
		if (signalStrengthObserver == null) {
			signalStrengthObserver = new ROSignalStrengthObserver();
		}
		signalStrengthObserver.addListener(listener);
	}

	public synchronized void removeListener(SignalStrengthListener listener) {
		if (signalStrengthObserver != null) {
			signalStrengthObserver.removeListener(listener);
		}
	}

	public synchronized void addListener(CellInfoChangedListener listener) {
		if (cellInfoObserver == null) {
			cellInfoObserver = new ROCellInfoObserver();
		}
		cellInfoObserver.addListener(listener);
	}

	public synchronized void removeListener(CellInfoChangedListener listener) {
		if (cellInfoObserver != null) {
			cellInfoObserver.removeListener(listener);
		}
	}

	public synchronized void addCellLocationListener(CellLocationChangedListener listener) {
		if (cellLocationObserver == null) {
			cellLocationObserver = new ROCellLocationObserver();
		}
		cellLocationObserver.addListener(listener);
	}

	public synchronized void addBatteryListener(BatteryChangedListener listener) {
		if (batteryObserver == null) {
			batteryObserver = new ROBatteryObserver(context);
		}
		batteryObserver.addListener(listener);
	}

	public synchronized void addDisplayStateListener(DisplayStateChangedListener listener) {
		if (displayStateObserver == null) {
			displayStateObserver = new RODisplayStateObserver(context);
		}
		displayStateObserver.addListener(listener);
	}
}
