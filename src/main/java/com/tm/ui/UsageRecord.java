package com.tm.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.tm.traffic2.AppTraffic;

/**
 * Parcelable record of one app's traffic figures, with its name and package.
 */
public class UsageRecord implements Parcelable {

	private int rxMobile;
	private long rxWifi;
	private long txMobile;
	private long txWifi;
	private long uid;
	private String name;
	private String label;

	/**
	 * Parcelable needs this creator to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<UsageRecord> CREATOR = new Parcelable.Creator<UsageRecord>() {
		public UsageRecord createFromParcel(Parcel p) {
			return new UsageRecord(p);
		}

		public UsageRecord[] newArray(int size) {
			return new UsageRecord[size];
		}
	};
	public static UsageRecord from(AppTraffic appTraffic) {
		UsageRecord usageItem = new UsageRecord();
		usageItem.rxMobile = appTraffic.getUid();
		usageItem.rxWifi = appTraffic.getRxForeground();
		usageItem.txMobile = appTraffic.getTxForeground();
		usageItem.txWifi = appTraffic.getRxBackground();
		usageItem.uid = appTraffic.getTxBackground();
		usageItem.name = appTraffic.getName();
		usageItem.label = appTraffic.getPackageName();
		return usageItem;
	}

	public UsageRecord() {
	}

	/**
	 * Write order must match the read order in UsageRecord(Parcel): one int, four longs, then two
	 * strings. Changing one side alone misreads every later field.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(rxMobile);
		out.writeLong(rxWifi);
		out.writeLong(txMobile);
		out.writeLong(txWifi);
		out.writeLong(uid);
		out.writeString(name);
		out.writeString(label);
	}

	protected UsageRecord(Parcel in) {
		rxMobile = in.readInt();
		rxWifi = in.readLong();
		txMobile = in.readLong();
		txWifi = in.readLong();
		uid = in.readLong();
		name = in.readString();
		label = in.readString();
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

	public long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public long getRxTotal() {
		return rxWifi + txMobile;
	}

	public long getTxTotal() {
		return txWifi + uid;
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
