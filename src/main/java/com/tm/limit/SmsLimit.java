/*
 * SMS limit that adds a message direction and a count threshold to the base Limit JSON record. It
 * calls the base serialization first and stores the direction as its ordinal.
 */
package com.tm.limit;

import com.tm.monitoring.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsLimit extends Limit {

	public enum SmsDirection {
		SENT, RECEIVED, SUMOF
	}

	private SmsDirection direction = SmsDirection.SENT;
	
	/**
	 * Stays -1 until set, and fromJson reads a missing key as 0. LimitManager ignores any
	 * threshold that is not positive.
	 */
	private long limit = -1;

	private final String directionKey = "dir";
	private final String limitKey = "limit";


	public SmsLimit() {
		super();
		type = LimitType.SMS;
	}

	public long getLimit() {
		return limit;
	}

	public void setLimit(long limit) {
		this.limit = limit;
	}

	public SmsDirection getDirection() {
		return direction;
	}

	@Override
	void toJson() {
		super.toJson();
		try {
			json.put(directionKey, direction.ordinal());
			json.put(limitKey, limit);
		} catch (JSONException e) {
			CoreMediator.reportException(e);
		}
	}

	@Override
	void fromJson(JSONObject obj) {
		super.fromJson(obj);
		if (obj != null) {
			direction = SmsDirection.values()[obj.optInt(directionKey, 0)];
			limit = obj.optLong(limitKey, 0);
		}
	}
}
