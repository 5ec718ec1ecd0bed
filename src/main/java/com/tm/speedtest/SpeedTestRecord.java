package com.tm.speedtest;

import com.tm.speedtest2.model.NetworkType;
import com.tm.util.NetworkFeedback;

/**
 * The middle generation's view of a stored speed-test result.
 */
public class SpeedTestRecord {

	private final NetworkType result;

	public SpeedTestRecord(NetworkType result) {
		this.result = result;
	}

	NetworkType getResult() {
		return result;
	}

	public int getDownlink() {
		return result.getDownloadSpeed();
	}

	public int getUplink() {
		return result.getUploadSpeed();
	}

	public String getNetwork() {
		return result.getNetworkName();
	}

	/**
	 * The network with its radio type, e.g. "Operator (LTE)".
	 */
	public String getNetworkDetail() {
		return NetworkFeedback.getNetworkLabel(result);
	}

	public long getTime() {
		return result.getTimestamp();
	}

	public double getLatitude() {
		return result.getLatitude();
	}

	public double getLongitude() {
		return result.getLongitude();
	}

	public double getIcmpPingMin() {
		return result.getMinPrimary();
	}

	public double getHttpPingMin() {
		return result.getMinSecondary();
	}

	public double getPingMin() {
		return result.getPing();
	}

	/**
	 * Load time of the web page in milliseconds.
	 */
	public int getWebsiteLoadingTime() {
		return result.getWebsiteTime();
	}
}
