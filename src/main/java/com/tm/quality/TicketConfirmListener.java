package com.tm.quality;

import android.app.Dialog;
import android.view.View;

import com.tm.monitoring.Incident;

/**
 * The user confirms that his open incident is solved: it is marked resolved and reported, and the
 * list of his incidents is read again.
 */
class TicketConfirmListener implements View.OnClickListener {

	private final QualityUserFeedback activity;
	private final Incident incident;
	private final Dialog dialog;

	TicketConfirmListener(QualityUserFeedback activity, Incident incident, Dialog dialog) {
		this.activity = activity;
		this.incident = incident;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		if (activity.incidentStore != null) {
			activity.incidentStore.resolve(incident);
		}
		activity.loadMyIncidents();
	}
}
