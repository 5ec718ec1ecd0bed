package com.tm.stlib;

import android.support.annotation.NonNull;

import com.tm.device.DeviceUtil;
import com.tm.speedtest.SpeedTestRecord;

/**
 * Wraps one SpeedTestRecord. Getters read it directly, and getRecord hands out the same instance.
 */
public class ROSTHistoryEntry {
	private SpeedTestRecord speedTest ;
	
	/**
	 * Creates a new record from the current device state.
	 */
	public ROSTHistoryEntry(){
		this.speedTest = new SpeedTestRecord(DeviceUtil.getCurrentState()) ;
	}
	
	ROSTHistoryEntry(@NonNull SpeedTestRecord _entry) {
		this.speedTest = _entry ;
	}	
	
	/**
	 * get the download speed
	 */
	public int getSpeedDownlink(){
		return speedTest.getDownlink();
	}
	/**
	 * get the upload speed
	 */
	public int getSpeedUplink(){
		return speedTest.getUplink();
	}
	/**
	 * Network type, where speed test was run either wlan or mobile
	 */
	public String getNetwork() {
		return speedTest.getNetwork();
	}
	/**
	 * details for network type
	 */
	public String getNetworkDetail() {
		return speedTest.getNetworkDetail();
	}
	/**
	 * time of speed test execution
	 */
	public long getTime() {
		return speedTest.getTime();
	}
	
	public double getLongitude() {
		return speedTest.getLongitude();
	}
	
	public double getLatitude() {
		return speedTest.getLatitude();
	}
	
	public boolean hasLocation(){
		// A coordinate of exactly 0.0 in either axis counts as no location.
		return speedTest.getLatitude() != 0.0d && speedTest.getLongitude() != 0.0d;
	}
	
	/**
	 * minimum ICMP ping
	 */
	public double getICMPPingMin(){
		return speedTest.getIcmpPingMin();
	}
	
	/**
	 * minimum HTTP ping
	 */	
	public double getHttpPingMin(){
		return speedTest.getHttpPingMin();
	}
	
	/**
	 * minimum ping
	 */
	public double getPingMin(){
		return speedTest.getPingMin();
	}
	
	/**
	 * loading time of website in Seconds
	 * @return loading time of website in Seconds, 0 if not set
	 */
	public double getWebsiteLoadingTimeSeconds(){
		// The stored value is milliseconds. For example, 2500 gives 2.5. Zero or negative values
		// give 0.
		return speedTest.getWebsiteLoadingTime() <= 0 ? 0.0d : (speedTest.getWebsiteLoadingTime() / 1000.0f);
	}

	SpeedTestRecord getRecord(){
		return speedTest ;
	}
}
