package com.tm.speedtest;

import android.os.Handler;

/** The web page timer of the background speed test, the same as the screen's. */
public class STDefaultWebClient extends STWebClient {
	public STDefaultWebClient(Handler handler) {
		super(handler);
	}
}
