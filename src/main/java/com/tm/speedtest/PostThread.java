package com.tm.speedtest;

/**
 * Hands a PostTask to the screen's main thread, where the Facebook request is started.
 */
class PostThread extends Thread {

	private final SpeedTestFeedbackFacebook mScreen;
	private final PostTask mTask;

	PostThread(SpeedTestFeedbackFacebook _screen, PostTask _task) {
		mScreen = _screen;
		mTask = _task;
	}

	@Override
	public void run() {
		mScreen.runOnUiThread(mTask);
	}
}
