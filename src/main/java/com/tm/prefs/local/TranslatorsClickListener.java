package com.tm.prefs.local;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.tm.prefs.local.dialogs.InfoDialog;

/**
 * The translators entry writes to the support.
 */
class TranslatorsClickListener implements Preference.OnPreferenceClickListener {

	private final Context context;

	TranslatorsClickListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		InfoDialog.sendSupportEmail(context);
		return true;
	}
}
