package com.tm.monitoring;

import android.os.SystemClock;

import com.ixvoza.netperform.NetPerformContext;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts and stops the trace engine on the triggers of the monitoring service and the SDK, and
 * tells the listeners the resulting state. It also answers the service's memory warnings.
 */
public class MonitorController {

	/**
	 * The monitoring service retries the activation this long after it hears of the wait.
	 */
	private static final long RETRY_DELAY = 5000;

	private final CopyOnWriteArrayList<MonitorStateMachine.StateListener> listeners = new CopyOnWriteArrayList<>();
	private volatile MonitorStateMachine.State state = MonitorStateMachine.State.INACTIVE;
	private long changeTold;

	public MonitorStateMachine.State getState() {
		return state;
	}

	/**
	 * A new listener hears the state at once as a change: the service starts after the trigger
	 * that set it.
	 */
	public synchronized void addStateListener(MonitorStateMachine.StateListener listener) {
		if (listeners.addIfAbsent(listener)) {
			changeTold = SystemClock.uptimeMillis();
			listener.onStateChanged(state);
		}
	}

	public void removeStateListener(MonitorStateMachine.StateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * ACTIVATE starts the engine once the user opted in, the SDK is not disabled, the permissions
	 * are granted and no blocking service runs, and waits otherwise; NO_PERMISSIONS stops it.
	 */
	public synchronized void handleTrigger(MonitorStateMachine.Trigger trigger) {
		MonitorStateMachine.State next;
		if (trigger == MonitorStateMachine.Trigger.ACTIVATE && NetPerformContext.isOptedIn() && !NetPerformContext.isDisabledRemotely()
				&& NetPerformContext.Permissions.hasRequiredPermissionsGranted() && ServiceGuard.isNoBlockingServiceRunning()) {
			CoreMediator.startMonitoring();
			next = MonitorStateMachine.State.ACTIVE;
		} else {
			if (trigger == MonitorStateMachine.Trigger.NO_PERMISSIONS) {
				CoreMediator.stopMonitoring();
			}
			next = NetPerformContext.isOptedIn() ? MonitorStateMachine.State.WAITING_FOR_PERMISSIONS : MonitorStateMachine.State.INACTIVE;
		}
		// A wait that outlasts the service's retry is told as new, so that the service retries again;
		// a sooner trigger (a broadcast) is not, so that one retry at most is pending.
		long now = SystemClock.uptimeMillis();
		boolean changed = next != state || next == MonitorStateMachine.State.WAITING_FOR_PERMISSIONS && now - changeTold >= RETRY_DELAY;
		if (changed) {
			changeTold = now;
		}
		state = next;
		for (MonitorStateMachine.StateListener listener : listeners) {
			if (changed) {
				listener.onStateChanged(next);
			} else {
				listener.onStateUpdated(next);
			}
		}
	}

	/**
	 * The system is short of memory: the engine writes its traces now.
	 */
	public void onTrimMemory() {
		TraceMonitor engine = CoreMediator.getEngine();
		if (engine != null) {
			engine.requestTraceFlush();
		}
	}
}
