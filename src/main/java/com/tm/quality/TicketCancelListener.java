package com.tm.quality;

import android.app.Dialog;
import android.view.View;

/**
 * Closes an incident's dialog.
 */
class TicketCancelListener implements View.OnClickListener {

	private final Dialog dialog;

	TicketCancelListener(QualityUserFeedback activity, Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}
}
