package com.tm.monitoring;

import com.tm.monitoring.feedback.IncidentManager;
import com.tm.monitoring.feedback.IncidentTicket;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own incidents of the last day, as the engine's incident store holds them.
 */
public class IncidentRepository {

	private final IncidentManager manager;

	IncidentRepository(IncidentManager manager) {
		this.manager = manager;
	}

	/**
	 * One incident per stored ticket: its type, state, place and report time as begin.
	 */
	public List<Incident> getIncidents() {
		final List<Incident> incidents = new ArrayList<>();
		for (IncidentTicket ticket : manager.getTickets()) {
			final Incident incident = new Incident();
			incident.ticket = ticket;
			incident.setType(ticket.getType());
			incident.setState(ticket.getStatus());
			incident.setBegin(ticket.getTimestamp());
			incident.setLatitude(ticket.getLatitude());
			incident.setLongitude(ticket.getLongitude());
			incidents.add(incident);
		}
		return incidents;
	}

	/**
	 * Marks the user's own incident as resolved and reports that; other incidents stay as they are.
	 */
	public void resolve(Incident incident) {
		if (incident.ticket != null) {
			incident.ticket.setStatus(1);
			incident.setState(1);
			manager.reportResolved(incident.ticket);
		}
	}
}
