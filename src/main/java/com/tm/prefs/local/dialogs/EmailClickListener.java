package com.tm.prefs.local.dialogs;

import android.view.View;

/**
 * Opens a support email from the info dialog.
 */
class EmailClickListener implements View.OnClickListener {

	private final InfoDialog dialog;

	EmailClickListener(InfoDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		InfoDialog.sendSupportEmail(dialog.getContext());
	}
}
