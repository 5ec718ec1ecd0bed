package com.tm.monitoring;

import com.tm.monitoring.feedback.IncidentManager;

/**
 * The middle generation's view of the engine's connection monitoring: the incidents it keeps.
 */
public class ConnectionMonitor {

	private final TraceMonitor engine;

	ConnectionMonitor(TraceMonitor engine) {
		this.engine = engine;
	}

	/**
	 * The store of the user's own incidents, or null while the engine keeps none.
	 */
	public IncidentRepository getIncidentRepository() {
		final IncidentManager manager = engine.getTraceRecorder();
		return manager != null ? new IncidentRepository(manager) : null;
	}
}
