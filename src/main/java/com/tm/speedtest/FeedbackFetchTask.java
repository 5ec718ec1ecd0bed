package com.tm.speedtest;

import android.content.Context;
import android.os.Handler;

import com.tm.monitoring.feedback.QualityRequester;

import org.json.JSONObject;

/**
 * Asks the feedback server for the speed tests of others near a place; the handler gets 601 with
 * the answer's JSON text, or 502 when there is none.
 */
final class FeedbackFetchTask implements Runnable, QualityRequester.ResponseListener {

	private final Handler handler;
	private final double latitude;
	private final double longitude;
	private final String rat;
	private final String operator;

	FeedbackFetchTask(Context context, Handler handler, double latitude, double longitude, String rat,
			String operator) {
		this.handler = handler;
		this.latitude = latitude;
		this.longitude = longitude;
		this.rat = rat;
		this.operator = operator;
	}

	@Override
	public void run() {
		new QualityRequester().requestSpeedtestOthers(this, latitude, longitude, rat, operator);
	}

	@Override
	public void onResponse(JSONObject response) {
		handler.obtainMessage(601, response.toString()).sendToTarget();
	}

	@Override
	public void onError() {
		handler.obtainMessage(502, "").sendToTarget();
	}

	@Override
	public void onFailure() {
		onError();
	}
}
