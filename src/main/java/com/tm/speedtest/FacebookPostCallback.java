package com.tm.speedtest;

import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.tm.util.LOG;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Answer of the wall post of SpeedTestFeedbackFacebook: tells the user whether it was posted.
 */
class FacebookPostCallback implements AsyncFacebookRunner.RequestListener {

	private final SpeedTestFeedbackFacebook mScreen;

	FacebookPostCallback(SpeedTestFeedbackFacebook _screen) {
		mScreen = _screen;
	}

	private void tell(final int _text) {
		SpeedTestFeedbackFacebook.handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SpeedTestFeedbackFacebook.appContext, _text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onComplete(String _response, Object _state) {
		tell(com.tm.view.R.string.evnedex_facebook_message_posted);
	}

	@Override
	public void onIOException(IOException _e, Object _state) {
		LOG.stackTrace(SpeedTestFeedbackFacebook.logTag, _e);
		tell(com.tm.view.R.string.evnedex_facebook_post_failed);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException _e, Object _state) {
		onIOException(_e, _state);
	}

	@Override
	public void onMalformedURLException(MalformedURLException _e, Object _state) {
		onIOException(_e, _state);
	}

	@Override
	public void onFacebookError(FacebookError _e, Object _state) {
		LOG.stackTrace(SpeedTestFeedbackFacebook.logTag, _e);
		tell(com.tm.view.R.string.evnedex_facebook_post_failed);
	}
}
