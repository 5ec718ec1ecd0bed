/*
 * Wraps an AsyncTask as a cancellable request; cancelling interrupts a running task and gives
 * false when the task is null or cannot be cancelled.
 */
package com.tm.util;

import android.os.AsyncTask;

import com.ixvoza.netperform.data.DataRequest;

public class AsyncTaskRequest implements DataRequest {
	private AsyncTask task;

	public AsyncTaskRequest(AsyncTask task) {
		this.task = task;
	}

	@Override
	public boolean cancelRequest() {
		if (task != null && task.cancel(true)) {
			return true;
		}
		return false;
	}
}
