package com.tm.monitoring;

/**
 * States of the monitoring and the triggers that move between them; MonitorController runs them.
 */
public abstract class MonitorStateMachine {

	public enum State {
		INACTIVE,
		WAITING_FOR_PERMISSIONS,
		ACTIVE
	}

	public enum Trigger {
		/**
		 * Start the monitoring if the user opted in and the permissions are granted.
		 */
		ACTIVATE,
		/**
		 * A required permission was revoked.
		 */
		NO_PERMISSIONS
	}

	public interface StateListener {
		/**
		 * The state is another one than before the trigger, the listener has just been added, or
		 * the wait for the permissions has outlasted the service's retry.
		 */
		void onStateChanged(State state);

		/**
		 * A trigger left the state as it was.
		 */
		void onStateUpdated(State state);
	}
}
