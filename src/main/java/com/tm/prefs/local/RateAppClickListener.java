package com.tm.prefs.local;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.net.Uri;

import com.evnedex.tmplus.R;

/**
 * The rating entry opens the app's store page.
 */
final class RateAppClickListener implements Preference.OnPreferenceClickListener {

	private final Context context;

	RateAppClickListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.play_store_url))));
		return true;
	}
}
