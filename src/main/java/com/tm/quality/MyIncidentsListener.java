package com.tm.quality;

import android.view.View;

/**
 * Lists the user's own incidents, as loadMyIncidents read them.
 */
class MyIncidentsListener implements View.OnClickListener {

	private final QualityUserFeedback activity;

	MyIncidentsListener(QualityUserFeedback activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		QualityUserFeedback.showMyIncidents(activity, activity.incidents);
	}
}
