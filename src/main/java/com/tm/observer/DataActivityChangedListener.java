package com.tm.observer;

/**
 * Told of each data activity direction change.
 */
public interface DataActivityChangedListener {
	void onDataActivityChanged(int direction);
}
