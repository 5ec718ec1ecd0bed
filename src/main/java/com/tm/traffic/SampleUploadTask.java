package com.tm.traffic;

import android.os.AsyncTask;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TraceMonitor;

import java.util.TreeMap;

/**
 * Saves the cell samples of a tracker off the main thread, then has the engine send the upload
 * message.
 */
public class SampleUploadTask extends AsyncTask<TreeMap<Long, Integer>, Void, Void> {

	private final String tag;

	public SampleUploadTask(String tag) {
		this.tag = tag;
	}

	@SafeVarargs
	@Override
	protected final Void doInBackground(TreeMap<Long, Integer>... samples) {
		new SampleSaveTask(tag).save(samples[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		TraceMonitor engine = CoreMediator.getEngine();
		if (engine != null) {
			engine.scheduleUpload(60);
		}
	}
}
