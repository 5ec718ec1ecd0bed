/*
 * Holds one speed test's download and upload rates, lowest round-trip latency and timestamp, and
 * carries them between Android components as a Parcel. writeToParcel and the Parcel constructor
 * use the same field order (download, upload, latency, timestamp), and any change to one must be
 * made to the other.
 */
package com.tm.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeedTestResult implements Parcelable {
	public static final Parcelable.Creator<SpeedTestResult> CREATOR = new Parcelable.Creator<SpeedTestResult>() {
		public SpeedTestResult createFromParcel(Parcel in) {
			return new SpeedTestResult(in);
		}

		public SpeedTestResult[] newArray(int size) {
			return new SpeedTestResult[size];
		}
	};
	private long timestamp;
	private double minLatency;
	private double downloadRate;
	private double uploadRate;

	/**
	 * The rates and timestamp keep Java's default of zero until their setters run.
	 */
	public SpeedTestResult() {
		minLatency = 0;
	}

	public SpeedTestResult(Parcel in) {
		this.downloadRate = in.readDouble();
		this.uploadRate = in.readDouble();
		this.minLatency = in.readDouble();
		this.timestamp = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(this.downloadRate);
		out.writeDouble(this.uploadRate);
		out.writeDouble(this.minLatency);
		out.writeLong(this.timestamp);
	}

	public final double getMinLatency() {
		return minLatency;
	}

	public final void setDownloadRate(double rate) {
		downloadRate = rate;
	}

	public final void setUploadRate(double rate) {
		uploadRate = rate;
	}

	/**
	 * Samples 20, 15, then 30 leave minLatency at 15, because the first sample replaces the
	 * initial 0 and later ones only lower it.
	 */
	public final void updateMinLatency(double rtt) {
		// 0 means no latency has been recorded yet
		if (minLatency == 0)
			minLatency = rtt;
		else
			minLatency = Math.min(minLatency, rtt);
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
