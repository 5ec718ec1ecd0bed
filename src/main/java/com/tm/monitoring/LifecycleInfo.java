package com.tm.monitoring;

/**
 * Lifecycle state of the monitoring core, used in error reports.
 */
public class LifecycleInfo {

	public enum State {
		NOT_CREATED,
		CREATED,
		ACTIVE,
		STOPPED
	}

	private volatile State state = State.NOT_CREATED;

	public State getState() {
		return state;
	}

	void setState(State state) {
		this.state = state;
	}
}
