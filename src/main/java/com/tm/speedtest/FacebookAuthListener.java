package com.tm.speedtest;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * The Facebook login of SpeedTestFeedbackFacebook: a granted session is saved and the result is
 * posted; a failed or cancelled login closes the screen without posting.
 */
class FacebookAuthListener implements Facebook.DialogListener {

	private final SpeedTestFeedbackFacebook mScreen;

	FacebookAuthListener(SpeedTestFeedbackFacebook _screen) {
		mScreen = _screen;
	}

	@Override
	public void onComplete(Bundle _values) {
		mScreen.saveSession(SpeedTestFeedbackFacebook.facebook);
		mScreen.startPosting(0);
	}

	@Override
	public void onFacebookError(FacebookError _error) {
		mScreen.startPosting(1);
	}

	@Override
	public void onError(DialogError _error) {
		mScreen.startPosting(1);
	}

	@Override
	public void onCancel() {
		mScreen.startPosting(1);
	}
}
