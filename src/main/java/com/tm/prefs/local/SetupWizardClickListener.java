package com.tm.prefs.local;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.tm.activities.SetupWizardActivity;

/**
 * The setup wizard entry opens the wizard.
 */
final class SetupWizardClickListener implements Preference.OnPreferenceClickListener {

	private final Context context;

	SetupWizardClickListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		context.startActivity(new Intent(context, SetupWizardActivity.class));
		return true;
	}
}
