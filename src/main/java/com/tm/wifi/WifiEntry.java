package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.SparseIntArray;

import java.util.List;

/**
 * Data entry which provides all WiFi relevant data captured at a certain
 * timestamp.
 */
public class WifiEntry {

	long timestamp;
	private long mRxWifi = 0;
	private long mTxWifi = 0;

	String name = "";
	/**
	 * Starts as null, but clear() resets it to "".
	 */
	String nameS = null;
	int rxLevel = 0;
	NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
	int frequency = 0;
	int linkspeed = 0;
	SparseIntArray wifiCount = new SparseIntArray();

	public void clear() {
		name = "";
		nameS = "";
		rxLevel = 0;
		state = NetworkInfo.State.UNKNOWN;
		frequency = 0;
		linkspeed = 0;
		wifiCount.clear();
		mRxWifi = 0;
		mTxWifi = 0;
	}
	
	/**
	 * Sets the current WiFi state.
	 * 
	 * @param info
	 *            {@link WifiInfo} containing all data about current WiFi state.
	 * @param ps
	 *            When <code>true</code> the SSID is saved to the
	 *            {@link WifiEntry}.
	 * @return <code>true</code> when {@link WifiEntry} was set successfully.
	 */
	public boolean set(WifiInfo info, boolean ps) {
	
		// A null info leaves every field unchanged.
		if (info == null)
			return false;
		
		this.linkspeed=info.getLinkSpeed();
		
		// name holds the BSSID, which calChannels matches scan results against.
		this.name = info.getBSSID();
		// Without ps any earlier SSID is kept.
		if (ps){
			this.nameS = info.getSSID();
		}
		return true;
	}

	/**
	 * Counts the WiFi scan results per frequency and updates frequency, level
	 * and optionally SSID of the access point matching {@link WifiEntry#name}.
	 * 
	 * @param lastWifiScanResult
	 *            List of WiFi scan result.
	 * @param timeStampWiFiScan
	 *            Timestamp when last WiFi scan results have been updated.
	 * @param timeStampLastConnectedToAP
	 *            Timestamp when we were connected to an AP for the last time.
	 * @param ll
	 *            When <code>true</code> the SSID of the matching scan result
	 *            is saved to the {@link WifiEntry}.
	 */
	public void calChannels(List<ScanResult> lastWifiScanResult,
			long timeStampWiFiScan, long timeStampLastConnectedToAP, boolean ll) {

		int frequency_int;

		if (name != null && name.length() > 0) {

			if (lastWifiScanResult == null)
				return;

			/*
			 * Check if WiFi scan is outdated
			 */
			if (timeStampWiFiScan - timeStampLastConnectedToAP >= 300000)
				return;

			// Cleared first so counts reflect only this scan.
			wifiCount.clear();
			/*
			 * Use the scan result and update the channels
			 */
			for (ScanResult aScanResult : lastWifiScanResult) {

				// get returns 0 for an absent key, so the first AP on a frequency counts 1;
				// results at 2412, 2412 and 5180 give {2412: 2, 5180: 1}.
				frequency_int = wifiCount.get(aScanResult.frequency);
				frequency_int++;
				wifiCount.put(aScanResult.frequency, frequency_int);

				// If several results share the BSSID, the last one wins.
				if (aScanResult.BSSID != null
						&& aScanResult.BSSID.equals(this.name)) {
					frequency = aScanResult.frequency;
					this.rxLevel = aScanResult.level;
					if (ll)
						nameS = aScanResult.SSID;
				}
			}
		}
	}

	public void setRxWifi(long rxWifi) {
		mRxWifi = rxWifi;
	}

	public long getRxWifi() {
		return mRxWifi;
	}

	public String getRxWifi_toString() {
		// Values outside int range are reported as "0", e.g. 3000000000 gives "0".
		if (mRxWifi<=Integer.MAX_VALUE && mRxWifi>=Integer.MIN_VALUE)
			return Long.valueOf(this.mRxWifi).toString();
		else
			return "0"; 
	}

	public void setTxWifi(long txWifi) {
		this.mTxWifi = txWifi;
	}

	public long getTxWifi() {
		return mTxWifi;
	}
	
	public String getTxWifi_toString() {
		if (this.mTxWifi<=Integer.MAX_VALUE && this.mTxWifi>=Integer.MIN_VALUE)
			return Long.valueOf(this.mTxWifi).toString();
		else
			return "0";
	}
}
