package com.tm.speedtest;

/** The figures of a video test that the SpeedoMeter reports (times in ms, vectors per sample). */
public interface STVideoTestResult {
	int getVideoLength();

	int getLoadTime();

	int getPlayTime();

	int getPlayoutTime();

	int getStallTime();

	String getError();

	int[] getBufferStatus_vector();

	int[] getPlayout_time_vector();

	int[] getPlay_time_vector();

	int[] getTime_vector();
}
