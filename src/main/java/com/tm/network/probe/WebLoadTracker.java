/*
 * Reports WebView page load events to a Handler as messages: 402 with a timestamp at page start,
 * 403 at finish, and 507 with the error code on failure. startTimeout queues a 509 timeout message
 * and a 400 message 10 seconds ahead. Finish or error removes both and queues a new 400 one second
 * later.
 */
package com.tm.network.probe;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;

public class WebLoadTracker extends WebViewClient {

	private final Handler	handler;

	public WebLoadTracker(Handler handler) {
		this.handler = handler;
	}

	public void startTimeout() {
		scheduleTimeout();
	}

	private void scheduleTimeout() {
		// Synchronized on this object so that scheduling and cancelling the pair do not interleave
		// across threads.
		synchronized (this) {
			// The 509 message carries the timeout text, and the 400 message carries the time it
			// was scheduled.
			Message timeoutMessage = handler.obtainMessage(509, (Object) "web_TO:10000");
			handler.sendMessageDelayed(timeoutMessage, 10000L);

			Message tickMessage = handler.obtainMessage(400, SystemInfo.getCurrentTimestamp());
			handler.sendMessageDelayed(tickMessage, 10000L);
		}
	}

	@Override
	public void onPageStarted(WebView webview, String url, Bitmap favicon) {
		try {

			long timestamp = SystemInfo.getCurrentTimestamp();
			handler.obtainMessage(402, timestamp).sendToTarget();

		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	@Override
	public void onPageFinished(WebView webview, String url) {
		try {

			cancelTimeout();

			long timestamp = SystemInfo.getCurrentTimestamp();
			handler.obtainMessage(403, timestamp).sendToTarget();

			scheduleTick();

		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	@Override
	public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
		try {
			cancelTimeout();
			handler.obtainMessage(507, String.valueOf(errorCode)).sendToTarget();
			scheduleTick();
		} catch (Exception e) {
			CoreMediator.reportException(e);
		}
	}

	private void cancelTimeout() {
		synchronized (this) {
			// removeMessages(400) drops every queued 400, including one left by an earlier
			// scheduleTick.
			handler.removeMessages(509);
			handler.removeMessages(400);
		}
	}

	private void scheduleTick() {
		// Unlike the 400 queued by scheduleTimeout, this one carries no timestamp.
		handler.sendEmptyMessageDelayed(400, 1000L);
	}
}
