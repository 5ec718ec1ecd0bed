package com.tm.widget;

import android.view.View;

/**
 * The widget set-up's EULA was refused: the widget is not added.
 */
class EulaCancelListener implements View.OnClickListener {

	private final MonitorWidgetConfigure activity;

	EulaCancelListener(MonitorWidgetConfigure activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		MonitorWidgetConfigure.eulaDialog.dismiss();
		activity.onEulaResult("refused");
	}
}
