/*
 * Voice-call limit that adds a call direction, a threshold and the two increments of its
 * CallBilling counter to the shared Limit JSON record. toJson and fromJson call the base versions
 * first, so the common fields are written or read before these keys.
 */
package com.tm.limit;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.calls.billing.CallBilling;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLimit extends Limit {

	public enum CallDirection {
		MO, MT, SUMOF
	}

	/**
	 * Billing counter whose two increments are saved with the limit; LimitManager passes the first
	 * call limit's counter into the call-record request.
	 */
	private CallBilling counter = new CallBilling();
	/**
	 * Stays -1 until set. LimitManager only compares usage against thresholds above zero, so a
	 * value that is not positive never triggers.
	 */
	private long limit = -1;
	private CallDirection direction = CallDirection.MO;

	private final String directionKey = "dir";
	private final String tfKey = "tf";
	private final String tnKey = "tn";
	private final String limitKey = "limit";

	public CallLimit() {
		super();
		type = LimitType.VOICE;
	}

	public void setCounter(CallBilling counter) {
		this.counter = counter;
	}

	public CallBilling getCounter() {
		return counter;
	}

	public long getLimit() {
		return limit;
	}

	public void setLimit(long l) {
		this.limit = l;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public void setDirection(CallDirection direction) {
		this.direction = direction;
	}

	@Override
	void toJson() {
		super.toJson();
		try {
			json.put(directionKey, direction.ordinal());
			json.put(limitKey, limit);
			// With a null counter no increment keys are written, and fromJson likewise skips
			// restoring them.
			if (counter != null) {
				json.put(tfKey, counter.getFirstIncrement());
				json.put(tnKey, counter.getSecondIncrement());
			}
		} catch (JSONException e) {
			CoreMediator.reportException(e);
		}
	}

	@Override
	void fromJson(JSONObject obj) {
		super.fromJson(obj);
		if (obj != null) {
			// The direction is stored as its enum ordinal, so reordering CallDirection changes the
			// meaning of saved records.
			direction = CallDirection.values()[obj.optInt(directionKey, 0)];
			limit = obj.optLong(limitKey, 0);
			if (counter != null) {
				counter.setFirstIncrement(obj.optInt(tfKey, 0));
				counter.setSecondIncrement(obj.optInt(tnKey, 0));
			}
		}
	}
}
