package com.tm.widget;

import android.view.View;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.collection.DataCollectionToggle;

/**
 * The widget set-up's EULA was accepted: the data collection starts, as on the EULA screen.
 */
class EulaOkListener implements View.OnClickListener {

	private final MonitorWidgetConfigure activity;

	EulaOkListener(MonitorWidgetConfigure activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		DataCollectionToggle.setEnabled(true);
		NetPerformContext.start(activity.getApplicationContext());
		MonitorWidgetConfigure.eulaDialog.dismiss();
		activity.onEulaResult("accepted");
	}
}
