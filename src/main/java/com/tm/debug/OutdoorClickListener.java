package com.tm.debug;

import android.app.Activity;

import com.tm.traffic.IODetector;

/**
 * The dialog's outdoor button.
 */
class OutdoorClickListener extends AnswerClickListener {

	OutdoorClickListener(Activity activity, IODetector detector) {
		super(activity, detector, "outdoor");
	}
}
