package com.tm.speedtest;

/** Receives the progress of the oldest speed test's SpeedoMeter: event code, step and value. */
public interface STProgressListener {
	void progressUpdate(int event, int step, int value);
}
