package com.tm.speedtest;

/**
 * Posts the speed test result of a SpeedTestFeedbackFacebook screen once its session is valid.
 */
class PostTask implements Runnable {

	private final SpeedTestFeedbackFacebook mScreen;
	private final int mIllegal;

	PostTask(SpeedTestFeedbackFacebook _screen, int _illegal) {
		mScreen = _screen;
		mIllegal = _illegal;
	}

	@Override
	public void run() {
		if (mIllegal == 0) {
			mScreen.postToFacebook();
		}
		mScreen.finish();
	}
}
