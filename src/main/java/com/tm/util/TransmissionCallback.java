package com.tm.util;

import org.json.JSONObject;

/**
 * Hears how a measurement upload went.
 */
public interface TransmissionCallback {

	void onTransmissionStarted(long currentTimeStamp);

	void onTransmissionFinished(long timeStamp);

	/**
	 * The upload ended, whatever its result.
	 */
	void onDone();

	void onFailure(String result);

	void onSuccess(JSONObject message);
}
