/*
 * Fetches one URL through STHttpConnection in stages: URL parsing, connect, header exchange, then
 * content read. The first failing stage records its error code and message, and the later stages
 * are skipped. Results reach the caller only through the handler: a result message if a connection
 * object was created, then a done message in every case.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.net.URL;

/**
 * Represents a sub-class of STTask which holds the functionality to perform a
 * HTTP request to a web server using a STHttpConnection.
 * 
 */
public class STHttpTask extends STTask {
	private final Handler handler;
	private boolean running;
	private String url;

	public STHttpTask(Handler handler, String url) {
		this.running = true;
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {
		int error = 0;
		String errMsg = "";
		STHttpConnection conn = null;
		int statusCode = 0;
		// check running
		if (running) {
			// create the url
			URL netURL = null;
			try {
				netURL = new URL(url);
			} catch (Exception e) {
				error = STConstants.ERROR_BAD_URL;
				errMsg = e.getMessage();
			}
			if (error == 0) {
				// open connection
				conn = new STHttpConnection(netURL);
				try {
					conn.connect();
				} catch (Exception e) {
					error = STConstants.ERROR_CONNECTION_FAILED;
					errMsg = e.getMessage();
				}
				if (error == 0) {
					// run request
					try {
						conn.sendRequestHeaders();
						conn.readResponseHeaders();
						conn.parseResponseHeaders();
					} catch (Exception e) {
						error = STConstants.ERROR_BAD_INPUT_STREAM;
						errMsg = e.getMessage();
					}
					if (error == 0) {
						// get content
						try {
							conn.readContent();
						} catch (Exception e) {
							error = STConstants.ERROR_BAD_OUTPUT_STREAM;
							errMsg = e.getMessage();
						}
						if (error == 0) {
							statusCode = conn.responseHeaders.statusCode;
							running = false;
						}
					}
				}
			}
		}

		if (conn != null) {
			conn.close();
			// send download result
			STHttpConnectionResult result = conn.getResult(error, errMsg);
			try {
				// Delays the result message by 30 s; an interrupted sleep is only printed and the
				// message is still sent.
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.obtainMessage(322, result).sendToTarget();
		}

		// send done
		Integer errCode;
		// statusCode stays 0 unless every stage succeeded, so any error yields 40. An interrupt
		// before run also yields 40, as does a code other than 200 or 304 (e.g. 404).
		if (error > 0 || (statusCode != 200 && statusCode != 304))
			errCode = 40;
		else
			errCode = 0;
		handler.obtainMessage(911, errCode).sendToTarget();
	}

	@Override
	public void interrupt() {
		running = false;
	}

}
