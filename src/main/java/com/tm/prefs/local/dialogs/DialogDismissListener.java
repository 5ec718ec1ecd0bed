package com.tm.prefs.local.dialogs;

import android.app.Dialog;
import android.preference.DialogPreference;
import android.view.View;

/**
 * Closes the dialog of a settings dialog preference.
 */
class DialogDismissListener implements View.OnClickListener {

	private final DialogPreference preference;

	DialogDismissListener(DialogPreference preference) {
		this.preference = preference;
	}

	@Override
	public void onClick(View v) {
		final Dialog dialog = preference.getDialog();
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
