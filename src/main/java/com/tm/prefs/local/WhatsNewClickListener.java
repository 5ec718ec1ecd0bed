package com.tm.prefs.local;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.tm.activities.WhatsNewActivity;

/**
 * The what's-new entry opens the what's-new screen.
 */
final class WhatsNewClickListener implements Preference.OnPreferenceClickListener {

	private final Context context;

	WhatsNewClickListener(Context context, Context activity) {
		this.context = context;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		context.startActivity(new Intent(context, WhatsNewActivity.class));
		return true;
	}
}
