package com.tm.observer;

/**
 * Told when the screen goes on or off.
 */
public interface DisplayStateChangedListener {
	void onScreenOn(RODisplayStateObserver.DisplayState displayState);

	void onScreenOff(RODisplayStateObserver.DisplayState displayState);
}
