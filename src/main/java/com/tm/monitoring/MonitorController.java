package com.tm.monitoring;

import com.ixvoza.netperform.NetPerformContext;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts and stops the trace engine on the triggers of the monitoring service and the SDK, and
 * tells the listeners the resulting state. It also answers the service's memory warnings.
 */
public class MonitorController {

	private final CopyOnWriteArrayList<MonitorStateMachine.StateListener> listeners = new CopyOnWriteArrayList<>();
	private volatile MonitorStateMachine.State state = MonitorStateMachine.State.INACTIVE;

	public MonitorStateMachine.State getState() {
		return state;
	}

	public void addStateListener(MonitorStateMachine.StateListener listener) {
		listeners.addIfAbsent(listener);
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
		boolean changed = next != state;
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
