package com.tm.widget;

import android.content.DialogInterface;

/**
 * The widget set-up's EULA dialog was closed without an answer.
 */
class EulaDismissListener implements DialogInterface.OnCancelListener {

	private final MonitorWidgetConfigure activity;

	EulaDismissListener(MonitorWidgetConfigure activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.onEulaResult("cancelled");
	}
}
