package com.tm.apps;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands a view's touches to the swipe detection of the apps screen.
 */
final class ChartTouchListener implements View.OnTouchListener {

	private final AppActivity activity;

	ChartTouchListener(AppActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return activity.gestureDetector.onTouchEvent(event);
	}
}
