package com.ixvoza.netperform.event;

/**
 * Receives the events the core has validated against its rules.
 */
public interface NetPerformEventListener {
	void onValidatedEvent(NetPerformEvent event);
}
