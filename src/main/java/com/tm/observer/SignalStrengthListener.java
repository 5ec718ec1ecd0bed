package com.tm.observer;

import com.tm.signal.SignalStrengthSample;

/**
 * Told of each signal strength change.
 */
public interface SignalStrengthListener {
	void onSignalStrengthChanged(SignalStrengthSample sample);
}
