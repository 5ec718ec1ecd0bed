package com.tm.speedtest;

import com.tm.speedtest2.model.NetworkType;

/**
 * The middle generation's speed sample: a stored result of the core's speed test, or a result of
 * another device near the user that the feedback server sends (its operator, radio type and the
 * averages of its area as feedback).
 */
public class SpeedSample extends SpeedTestRecord {

	private long timestamp;
	private String rat;
	private String connectionType;
	private String label;

	/**
	 * A sample filled through its setters.
	 */
	public SpeedSample() {
		this(new NetworkType(System.currentTimeMillis()));
	}

	SpeedSample(NetworkType result) {
		super(result);
		timestamp = result.getTimestamp();
		connectionType = result.getConnectionType() == 1 ? "wlan" : "mobile";
		rat = connectionType.equals("wlan") ? "NETWORK.WIFI" : "NETWORK." + result.getMobileNetworkType();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLatitude(double latitude) {
		getResult().setLatitude(latitude);
	}

	public void setLongitude(double longitude) {
		getResult().setLongitude(longitude);
	}

	public int getDownloadSpeed() {
		return getDownlink();
	}

	public void setDownload(int speed) {
		getResult().setDownloadSpeed(speed);
	}

	public int getUploadSpeed() {
		return getUplink();
	}

	public void setUpload(int speed) {
		getResult().setUploadSpeed(speed);
	}

	/**
	 * The ICMP ping, or the HTTP ping when there was none.
	 */
	public double getPing() {
		return getPingMin();
	}

	/**
	 * The HTTP ping.
	 */
	public double getPingFallback() {
		return getHttpPingMin();
	}

	public void setPingMin(double ping) {
		getResult().setMinPrimary(ping);
	}

	public void setPingMax(double ping) {
		getResult().setMaxPrimary(ping);
	}

	/**
	 * The radio type; a Wi-Fi sample's ends in ".WIFI".
	 */
	public String getRat() {
		return rat;
	}

	public void setRat(String rat) {
		this.rat = rat != null ? rat : "";
	}

	public void setOperator(String operator) {
		getResult().setOperator(operator);
	}

	/**
	 * "wlan" or "mobile".
	 */
	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String type) {
		this.connectionType = type;
	}

	/**
	 * The download average of the sample's area, against which it is rated.
	 */
	public int getDownloadFeedback() {
		return getResult().getFeedbackDownload();
	}

	public void setAverageDownload(int value) {
		getResult().setFeedbackDownload(value);
	}

	public int getUploadFeedback() {
		return getResult().getFeedbackUpload();
	}

	public void setAverageUpload(int value) {
		getResult().setFeedbackUpload(value);
	}

	public int getPingFeedback() {
		return getResult().getFeedbackPing();
	}

	public void setAveragePing(int value) {
		getResult().setFeedbackPing(value);
	}

	/**
	 * A title shown instead of the date on the map; none for a speed test.
	 */
	public String getLabel() {
		return label;
	}
}
