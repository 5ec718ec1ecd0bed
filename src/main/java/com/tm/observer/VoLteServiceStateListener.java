package com.tm.observer;

/**
 * Told of each VoLTE service state broadcast.
 */
public interface VoLteServiceStateListener {
	void onVoLteServiceStateChanged(long timestamp, String state);
}
