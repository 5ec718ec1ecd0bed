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

	String bssid = "";
	/**
	 * Starts as null, but reset() resets it to "".
	 */
	String ssid = null;
	int level = 0;
	NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
	int frequency = 0;
	int linkSpeed = 0;
	SparseIntArray channels = new SparseIntArray();

	public void reset() {
		bssid = "";
		ssid = "";
		level = 0;
		state = NetworkInfo.State.UNKNOWN;
		frequency = 0;
		linkSpeed = 0;
		channels.clear();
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
		
		this.linkSpeed=info.getLinkSpeed();
		
		// bssid holds the BSSID, which applyScanResults matches scan results against.
		this.bssid = info.getBSSID();
		// Without ps any earlier SSID is kept.
		if (ps){
			this.ssid = info.getSSID();
		}
		return true;
	}

	/**
	 * Counts the WiFi scan results per frequency and updates frequency, level
	 * and optionally SSID of the access point matching {@link WifiEntry#bssid}.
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
	public void applyScanResults(List<ScanResult> lastWifiScanResult,
			long timeStampWiFiScan, long timeStampLastConnectedToAP, boolean ll) {

		int frequency_int;

		if (bssid != null && bssid.length() > 0) {

			if (lastWifiScanResult == null)
				return;

			/*
			 * Check if WiFi scan is outdated
			 */
			if (timeStampWiFiScan - timeStampLastConnectedToAP >= 300000)
				return;

			// Cleared first so counts reflect only this scan.
			channels.clear();
			/*
			 * Use the scan result and update the channels
			 */
			for (ScanResult aScanResult : lastWifiScanResult) {

				// get returns 0 for an absent key, so the first AP on a frequency counts 1;
				// results at 2412, 2412 and 5180 give {2412: 2, 5180: 1}.
				frequency_int = channels.get(aScanResult.frequency);
				frequency_int++;
				channels.put(aScanResult.frequency, frequency_int);

				// If several results share the BSSID, the last one wins.
				if (aScanResult.BSSID != null
						&& aScanResult.BSSID.equals(this.bssid)) {
					frequency = aScanResult.frequency;
					this.level = aScanResult.level;
					if (ll)
						ssid = aScanResult.SSID;
				}
			}
		}
	}

	public void setRxBytes(long rxWifi) {
		mRxWifi = rxWifi;
	}

	public long getRxBytes() {
		return mRxWifi;
	}

	public String getRxWifi_toString() {
		// Values outside int range are reported as "0", e.g. 3000000000 gives "0".
		if (mRxWifi<=Integer.MAX_VALUE && mRxWifi>=Integer.MIN_VALUE)
			return Long.valueOf(this.mRxWifi).toString();
		else
			return "0"; 
	}

	public void setTxBytes(long txWifi) {
		this.mTxWifi = txWifi;
	}

	public long getTxBytes() {
		return mTxWifi;
	}
	
	public String getTxWifi_toString() {
		if (this.mTxWifi<=Integer.MAX_VALUE && this.mTxWifi>=Integer.MIN_VALUE)
			return Long.valueOf(this.mTxWifi).toString();
		else
			return "0";
	}
}
