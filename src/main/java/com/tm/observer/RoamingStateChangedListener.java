package com.tm.observer;

import com.tm.network.RoamingDetector;

/**
 * Told when the roaming state changes.
 */
public interface RoamingStateChangedListener {
	void onRoamingStateChanged(RoamingDetector.RoamingState roamingState);
}
