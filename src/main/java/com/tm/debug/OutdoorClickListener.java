package com.tm.debug;

import android.app.Activity;
import android.view.View;

import com.tm.traffic.IODetector;

/**
 * The user says the device is outdoor: the detector starts a detection run under that answer, and
 * the dialog closes.
 */
class OutdoorClickListener implements View.OnClickListener {

	private final Activity activity;
	private final IODetector detector;

	OutdoorClickListener(Activity activity, IODetector detector) {
		this.activity = activity;
		this.detector = detector;
	}

	@Override
	public void onClick(View v) {
		detector.triggerDetection("outdoor");
		activity.finish();
	}
}
