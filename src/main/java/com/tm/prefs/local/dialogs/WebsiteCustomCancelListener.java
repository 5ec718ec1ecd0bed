package com.tm.prefs.local.dialogs;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the custom website dialog without saving.
 */
class WebsiteCustomCancelListener implements View.OnClickListener {

	private final Dialog customDialog;

	WebsiteCustomCancelListener(ListPreferenceDialogWebsite preference, Dialog customDialog) {
		this.customDialog = customDialog;
	}

	@Override
	public void onClick(View v) {
		customDialog.dismiss();
	}
}
