package com.tm.speedtest;

import com.tm.speedtest.task.SpeedTestTask;

/**
 * A unit of the oldest speed test's work that runs on its own thread and can be told to stop: the
 * speed test's task under its old name, so the SpeedoMeter runs the old tasks and the current
 * ones alike.
 */
public abstract class STTask extends SpeedTestTask {

	/** Asks the task to stop at its next check. */
	@Override
	public void interrupt() {
	}
}
