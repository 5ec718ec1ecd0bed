package com.ixvoza.netperform.data;

/**
 * One battery sample: time, level relative to scale and BatteryManager status.
 */
public class BatteryUsageInfo {

	private long timestamp = -1;
	private int level = -1;
	private int status;
	private int scale = -1;

	public BatteryUsageInfo setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public BatteryUsageInfo setLevel(int level) {
		this.level = level;
		return this;
	}

	public BatteryUsageInfo setStatus(int status) {
		this.status = status;
		return this;
	}

	public BatteryUsageInfo setScale(int scale) {
		this.scale = scale;
		return this;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return battery level in percent (0..100); the raw level when the scale is unknown
	 */
	public float getLevel() {
		if (scale > 0) {
			return level * 100f / scale;
		}
		return level;
	}
}
