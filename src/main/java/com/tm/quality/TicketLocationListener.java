package com.tm.quality;

import com.tm.monitoring.Incident;
import com.tm.netstats.RemoteLocationClickListener;

/**
 * A tap on an incident's coordinates shows the place in a map app.
 */
class TicketLocationListener extends RemoteLocationClickListener {

	TicketLocationListener(QualityUserFeedback activity, Incident incident) {
		super(activity, incident.getLatitude(), incident.getLongitude());
	}
}
