package com.tm.debug;

import android.app.Activity;

import com.tm.traffic.IODetector;

/**
 * The dialog's indoor button.
 */
class IndoorClickListener extends AnswerClickListener {

	IndoorClickListener(Activity activity, IODetector detector) {
		super(activity, detector, "indoor");
	}
}
