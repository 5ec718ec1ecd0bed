package com.tm.speedtest;

/**
 * Timing and sampled playback state of one video run, in ms.
 */
public interface PlaybackStats {
	int getPlayTime();

	int getBufferedTime();

	int getStallTime();

	int getDurationMs();

	int getPausePosition();

	String getErrorMessage();

	int[] getBufferPercentages();

	int[] getPositions();

	int[] getPlaybackTimes();

	int[] getElapsedTimes();
}
