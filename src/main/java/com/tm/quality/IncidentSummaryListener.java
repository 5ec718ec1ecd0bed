package com.tm.quality;

import android.view.View;

import com.tm.monitoring.Incident;

/**
 * A tap on an entry of the user's incidents opens its dialog.
 */
class IncidentSummaryListener implements View.OnClickListener {

	private final QualityUserFeedback activity;
	private final Incident incident;

	IncidentSummaryListener(QualityUserFeedback activity, Incident incident) {
		this.activity = activity;
		this.incident = incident;
	}

	@Override
	public void onClick(View view) {
		QualityUserFeedback.showTicketDialog(activity, incident);
	}
}
