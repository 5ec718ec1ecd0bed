package com.tm.monitoring;

import com.tm.monitoring.feedback.IncidentTicket;
import com.tm.ui.MetricRecord;

/**
 * The middle generation's name for an incident of the map ({@link MetricRecord}): its state is 0
 * while open and 1 once resolved, kept as the ticket status. An incident of the user's own holds
 * the ticket it shows.
 */
public class Incident extends MetricRecord {

	IncidentTicket ticket;

	public void setLast(long last) {
		setTimestamp2(last);
	}

	@Override
	public void setState(int state) {
		setActive(state);
	}

	public void setBinLatitude(double latitude) {
		setLatitude2(latitude);
	}

	public void setBinLongitude(double longitude) {
		setRate(longitude);
	}
}
