package com.tm.apps;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.tm.res.IdRes;

/**
 * A horizontal swipe over the apps screen shows the next chart (to the left) or the one before.
 */
final class ChartGestureListener extends GestureDetector.SimpleOnGestureListener {

	private static final int[] BUTTONS = { IdRes.apps_chart_type_all, IdRes.apps_chart_type_mobile,
			IdRes.apps_chart_type_wifi };

	private final AppActivity activity;

	ChartGestureListener(AppActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
			return false;
		}
		final int step = velocityX < 0 ? 1 : -1;
		final int next = activity.selectedType.ordinal() + step;
		if (next < 0 || next >= BUTTONS.length) {
			return false;
		}
		activity.onBtnClick(activity.findViewById(BUTTONS[next]));
		return true;
	}
}
