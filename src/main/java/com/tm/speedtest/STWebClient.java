package com.tm.speedtest;

import android.os.Handler;

import com.tm.network.probe.WebLoadTracker;

/** Times the web page of the oldest speed test: 402 when the page starts, 403 when it ends. */
public class STWebClient extends WebLoadTracker {
	public STWebClient(Handler handler) {
		super(handler);
	}
}
