/*
 * Carries one app's received and sent byte counts, split into mobile and Wi-Fi, with its uid,
 * title and package name, and can be passed between components as a Parcelable.
 */
package com.tm.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.tm.traffic2.AppTraffic;

public class UsageRecord implements Parcelable {

	private int uid;
	private long rxMobile;
	private long txMobile;
	private long rxWifi;
	private long txWifi;
	private String title;
	private String name;

	/**
	 * Rebuilds records through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<UsageRecord> CREATOR = new Parcelable.Creator<UsageRecord>() {
		public UsageRecord createFromParcel(Parcel p) {
			return new UsageRecord(p);
		}

		public UsageRecord[] newArray(int size) {
			return new UsageRecord[size];
		}
	};
	/**
	 * AppTraffic keeps mobile traffic as foreground and Wi-Fi traffic as background.
	 */
	public static UsageRecord fromTraffic(AppTraffic appTraffic) {
		UsageRecord usageItem = new UsageRecord();
		usageItem.uid = appTraffic.getUid();
		usageItem.rxMobile = appTraffic.getRxForeground();
		usageItem.txMobile = appTraffic.getTxForeground();
		usageItem.rxWifi = appTraffic.getRxBackground();
		usageItem.txWifi = appTraffic.getTxBackground();
		usageItem.title = appTraffic.getName();
		usageItem.name = appTraffic.getPackageName();
		return usageItem;
	}

	public UsageRecord() {
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in this order and the Parcel constructor reads them in the same
		// order; changing one without the other misreads every later field.
		out.writeInt(uid);
		out.writeLong(rxMobile);
		out.writeLong(txMobile);
		out.writeLong(rxWifi);
		out.writeLong(txWifi);
		out.writeString(title);
		out.writeString(name);
	}

	protected UsageRecord(Parcel in) {
		uid = in.readInt();
		rxMobile = in.readLong();
		txMobile = in.readLong();
		rxWifi = in.readLong();
		txWifi = in.readLong();
		title = in.readString();
		name = in.readString();
	}

	public long getRxMobile() {
		return rxMobile;
	}

	public long getRxWifi() {
		return rxWifi;
	}

	public long getTxMobile() {
		return txMobile;
	}

	public long getTxWifi() {
		return txWifi;
	}

	/**
	 * Returns the int uid widened to long.
	 */
	public long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Received plus sent; for example, rx 1000 and tx 250 give 1250.
	 */
	public long getTotalMobile() {
		return rxMobile + txMobile;
	}

	public long getTotalWifi() {
		return rxWifi + txWifi;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}
}
