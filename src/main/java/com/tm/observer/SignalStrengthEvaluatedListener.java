package com.tm.observer;

import com.tm.signal.SignalStrengthSample;

/**
 * Told of each signal level that the evaluation of both signal sources lets through.
 */
public interface SignalStrengthEvaluatedListener {
	void onSignalStrengthEvaluated(SignalStrengthSample sample);
}
