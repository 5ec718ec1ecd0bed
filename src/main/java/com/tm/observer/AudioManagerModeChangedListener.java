package com.tm.observer;

/**
 * Told of each new audio manager mode.
 */
public interface AudioManagerModeChangedListener {
	void onAudioManagerModeChanged(int mode);
}
