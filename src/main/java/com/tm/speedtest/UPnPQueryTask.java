package com.tm.speedtest;

import android.os.Handler;

import com.tm.speedtest.task.SocketTask;

/**
 * Asks the gateway of the Wi-Fi network for its UPnP status and posts the answer as message 99,
 * through the speed test's socket task.
 */
public class UPnPQueryTask extends STTask {
	private final SocketTask query;

	public UPnPQueryTask(Handler handler, String bssid, String gateway) {
		this.query = new SocketTask(handler, gateway);
	}

	@Override
	public void run() {
		query.run();
	}

	@Override
	public void interrupt() {
		query.interrupt();
	}
}
