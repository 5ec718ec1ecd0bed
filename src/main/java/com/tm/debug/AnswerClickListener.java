package com.tm.debug;

import android.app.Activity;
import android.view.View;

import com.tm.traffic.IODetector;

/**
 * The user says where the device is: the detector starts a detection run under that answer, and
 * the dialog closes.
 */
class AnswerClickListener implements View.OnClickListener {

	private final Activity activity;
	private final IODetector detector;
	private final String answer;

	AnswerClickListener(Activity activity, IODetector detector, String answer) {
		this.activity = activity;
		this.detector = detector;
		this.answer = answer;
	}

	@Override
	public void onClick(View v) {
		detector.triggerDetection(answer);
		activity.finish();
	}
}
