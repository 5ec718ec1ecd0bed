package com.tm.monitoring;

import org.json.JSONObject;

/** Receives the notifications the server sends to the app. */
public interface TMNotificationListener {
	void onNotification(JSONObject _notification);
}
