package com.tm.apps;

import android.app.ListActivity;

/**
 * Scrolls the app details list to the app the screen was opened for.
 */
final class ScrollToSelectedTask implements Runnable {

	private final ListActivity activity;
	private final int position;

	ScrollToSelectedTask(ListActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void run() {
		activity.getListView().setSelection(position);
	}
}
