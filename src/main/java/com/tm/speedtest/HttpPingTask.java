package com.tm.speedtest;

import android.os.Handler;

import java.net.URL;
import java.util.ArrayList;

/**
 * The HTTP ping of the oldest speed test: requests a URL a number of times, one after the other,
 * over an STHttpConnection. Posts 311 after each request and 313 with the list of
 * STHttpConnectionResult at the end; each result carries the first failing stage's error (501
 * URL, 502 connect, 503 headers, 504 content).
 */
public class HttpPingTask extends STTask {
	private final Handler handler;
	private final String url;
	private final int count;
	private volatile boolean running = true;

	public HttpPingTask(Handler handler, String url, int count) {
		this.handler = handler;
		this.url = url;
		this.count = count;
	}

	@Override
	public void run() {
		ArrayList<STHttpConnectionResult> results = new ArrayList<STHttpConnectionResult>();
		for (int i = 0; i < count && running; i++) {
			results.add(request());
			handler.sendEmptyMessage(STConstants.HTTP_PING_INIT);
		}
		handler.obtainMessage(STConstants.HTTP_PING_FINISHED, results).sendToTarget();
	}

	private STHttpConnectionResult request() {
		int stage = STConstants.ERROR_BAD_URL;
		STHttpConnection conn = null;
		try {
			conn = new STHttpConnection(new URL(url));
			stage = STConstants.ERROR_CONNECTION_FAILED;
			conn.connect();
			stage = STConstants.ERROR_BAD_INPUT_STREAM;
			conn.sendRequestHeaders();
			conn.readResponseHeaders();
			conn.parseResponseHeaders();
			stage = STConstants.ERROR_BAD_OUTPUT_STREAM;
			conn.readContent();
			conn.close();
			return conn.getResult(0, "");
		} catch (Exception e) {
			if (conn == null) {
				STHttpConnectionResult result = new STHttpConnectionResult();
				result.errorCode = stage;
				result.errorMsg = String.valueOf(e.getMessage());
				return result;
			}
			conn.close();
			return conn.getResult(stage, String.valueOf(e.getMessage()));
		}
	}

	@Override
	public void interrupt() {
		running = false;
	}
}
