package com.tm.netstats;

import android.os.Handler;

import java.util.List;

/**
 * Asks for the location of the remote hosts of connections. Plain stand-in: the service that
 * locates hosts by address is named in no file (no address, no protocol), so it cannot be asked;
 * every request ends with an answer that holds no information. The screen's handler gets 100
 * (waiting) and then 200 with no "FEEDBACK_CONTENT".
 */
final class RemoteInfoTask {

	private final Handler handler;

	RemoteInfoTask(List records, String[] properties, Handler handler) {
		this.handler = handler;
	}

	void execute() {
		if (handler != null) {
			handler.sendEmptyMessage(100);
			handler.sendEmptyMessage(200);
		}
	}
}
