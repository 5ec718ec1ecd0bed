package com.tm.quality;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.tm.monitoring.feedback.QualityRequester;

import org.json.JSONObject;

/**
 * Asks the incident server for the incidents around a place. The screen's handler gets 601 with
 * the answer's text, or 502 with an empty answer when none came.
 */
class LocationFetchTask implements Runnable, QualityRequester.IndexedResponseListener {

	private final Handler handler;
	private final double latitude;
	private final double longitude;

	LocationFetchTask(QualityUserFeedback activity, Handler handler, double latitude, double longitude) {
		this.handler = handler;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void run() {
		new QualityRequester().requestIncidents(this, latitude, longitude);
	}

	@Override
	public void onResponse(JSONObject response) {
		handler.obtainMessage(601, response.toString()).sendToTarget();
	}

	@Override
	public void onIndexedResponse(int index, @NonNull JSONObject response) {
		onResponse(response);
	}

	@Override
	public void onError() {
		handler.obtainMessage(502, "{}").sendToTarget();
	}

	@Override
	public void onFailure() {
		onError();
	}
}
