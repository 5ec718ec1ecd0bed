package com.tm.speedtest;

/** A unit of the oldest speed test's work that runs on its own thread and can be told to stop. */
public abstract class STTask implements Runnable {

	/** Asks the task to stop at its next check. */
	public void interrupt() {
	}
}
