package com.tm.usage;

/**
 * A network connection of an app as the middle generation's connection map shows it: the
 * connection's network (remote host), the app's label and uid, its traffic, upload and delay
 * texts, and when it was seen.
 */
public class UsageRecord {

	private String name;
	private String label;
	private long traffic;
	private String upload;
	private double ping;
	private int uid;
	private long timestamp;

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public long getTraffic() {
		return traffic;
	}

	public String getUpload() {
		return upload;
	}

	public double getPing() {
		return ping;
	}

	public int getUid() {
		return uid;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
