package com.tm.network;

import com.tm.monitoring.CoreMediator;

/**
 * The roaming state of the current subscription, as the core's roaming detector resolves it.
 */
public final class RoamingDetector {

	/**
	 * The states of com.tm.roaming.RoamingDetector, under the middle generation's name.
	 */
	public enum RoamingState {
		UNKNOWN, ROAMING, NON_ROAMING
	}

	private RoamingDetector() {
	}

	public static RoamingState getRoamingState() {
		final CoreMediator core = CoreMediator.getInstance();
		if (core == null || core.getMetricsCache() == null) {
			return RoamingState.UNKNOWN;
		}
		return RoamingState.valueOf(core.getMetricsCache().getRoamingState().name());
	}
}
