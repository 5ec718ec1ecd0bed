package com.tm.prefs.local.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.tm.prefs.local.LocalPrefs;

/**
 * Saves the website typed into the custom website dialog and closes it.
 */
class WebsiteCustomOkListener implements View.OnClickListener {

	private final EditText websiteText;
	private final Dialog customDialog;

	WebsiteCustomOkListener(ListPreferenceDialogWebsite preference, EditText websiteText, Dialog customDialog) {
		this.websiteText = websiteText;
		this.customDialog = customDialog;
	}

	@Override
	public void onClick(View v) {
		LocalPrefs.setSpeedtestWebsite(websiteText.getText().toString().trim());
		customDialog.dismiss();
	}
}
