package com.tm.observer;

/**
 * Told of each data connection state change, with the network type.
 */
public interface DataConnectionStateChangedListener {
	void onDataConnectionStateChanged(int connectionState, int networkType);
}
