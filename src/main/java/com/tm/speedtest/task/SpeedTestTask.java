/*
 * Base for speed test jobs: runnable, with interrupt() to stop them.
 */
package com.tm.speedtest.task;

public abstract class SpeedTestTask implements Runnable {

	public abstract void interrupt();

}
