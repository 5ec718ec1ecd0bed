/*
 * Data limit measured in bytes. It adds a traffic direction, a connection type and a byte
 * threshold to the base Limit JSON record; serialization calls the base methods first and stores
 * the enums as ordinals.
 */
package com.tm.limit;

import com.tm.monitoring.CoreMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLimit extends Limit {

	public enum Direction {
		RX, TX, SUMOF
	}

	public enum Connection {
		MOBILE, WIFI
	}

	// unit is bytes
	private long limitBytes = -1;
	/**
	 * By default the limit counts received plus sent traffic on the mobile connection.
	 */
	private Direction direction = Direction.SUMOF;
	private Connection connection = Connection.MOBILE;

	private final String directionKey = "dir";
	private final String connectionKey = "con";
	private final String limitKey = "lim";

	public DataLimit() {
		super();
		type = LimitType.DATA;
	}

	/**
	 * @return in bytes
	 */
	public long getLimit() {
		return limitBytes;
	}

	/**
	 * @param limitBytes in bytes
	 */
	public void setLimit(long limitBytes) {
		this.limitBytes = limitBytes;
	}

	public Direction getDirection() {
		return direction;
	}

	public Connection getConnection() {
		return connection;
	}

	@Override
	void toJson() {
		super.toJson();
		try {
			json.put(directionKey, direction.ordinal());
			json.put(connectionKey, connection.ordinal());
			json.put(limitKey, limitBytes);
		} catch (JSONException e) {
			CoreMediator.reportException(e);
		}
	}

	@Override
	void fromJson(JSONObject obj) {
		super.fromJson(obj);
		if (obj != null) {
			direction = Direction.values()[obj.optInt(directionKey, 0)];
			connection = Connection.values()[obj.optInt(connectionKey, 0)];
			// A missing key restores -1, so a record without a threshold never fires warning or
			// limit events, because those checks require a positive threshold.
			limitBytes = obj.optLong(limitKey, -1);
		}

	}
}
