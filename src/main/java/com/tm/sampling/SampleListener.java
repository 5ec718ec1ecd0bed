/*
 * Declares callbacks for a start event and a stop event, each given a timestamp.
 */
package com.tm.sampling;

public interface SampleListener
{
	public void onStarted(long timestamp);

	public void onStopped(long timestamp);
}
