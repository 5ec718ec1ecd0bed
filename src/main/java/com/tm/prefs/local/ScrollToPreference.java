package com.tm.prefs.local;

import android.preference.PreferenceActivity;

/**
 * Scrolls the settings list to a row once it is laid out.
 */
final class ScrollToPreference implements Runnable {

	private final PreferenceActivity activity;
	private final int position;

	ScrollToPreference(PreferenceActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void run() {
		activity.getListView().setSelection(position);
	}
}
