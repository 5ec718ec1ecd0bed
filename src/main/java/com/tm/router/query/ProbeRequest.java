/*
 * Carries the settings of a network probe (target host, count, interval, retries, TTL, payload
 * size, hop limit, port, labels, vendor and DNS servers) and moves them between components as a
 * Parcelable. Each setter returns this for chaining. writeToParcel and the private Parcel
 * constructor must keep the same field order, and the DNS list is preceded by a flag byte so that
 * a null list comes back as null.
 */
package com.tm.router.query;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class ProbeRequest implements Parcelable {

	private String host = "";
	/**
	 * -1 marks an int setting as unset; strings start empty and the DNS list starts empty rather
	 * than null.
	 */
	private int count = -1;
	private int interval = -1;
	private int retries = -1;
	private int ttl = -1;
	private int payloadSize = -1;
	private int maxHops = -1;
	private int port = -1;
	private String label = "";
	/**
	 * No setter exists for serviceName in this class, yet it keeps its slot in the parcel so that
	 * the fields after it are read at the right position.
	 */
	private String serviceName = "";
	private String vendor = "";
	private List<InetAddress> dnsServers = new ArrayList<InetAddress>(0);

	public ProbeRequest(){
	}

	private ProbeRequest(Parcel in) {
		host = in.readString();
		count = in.readInt();
		interval = in.readInt();
		retries = in.readInt();
		ttl = in.readInt();
		payloadSize = in.readInt();
		maxHops = in.readInt();
		port = in.readInt();
		label = in.readString();
		serviceName = in.readString();
		vendor = in.readString();
		// 0x01 means a list follows and 0x00 restores null, matching the flag written by
		// writeToParcel.
		if (in.readByte() == 0x01) {
			dnsServers = new ArrayList<InetAddress>();
			in.readList(dnsServers, InetAddress.class.getClassLoader());
		} else {
			dnsServers = null;
		}
	}

	public ProbeRequest setHost(String host) {
		this.host = host;
		return this;
	}

	public ProbeRequest setCount(int count) {
		this.count = count;
		return this;
	}

	public ProbeRequest setInterval(int interval) {
		this.interval = interval;
		return this;
	}

	public ProbeRequest setRetries(int retries) {
		this.retries = retries;
		return this;
	}

	public ProbeRequest setTtl(int ttl) {
		this.ttl = ttl;
		return this;
	}

	public ProbeRequest setPayloadSize(int payloadSize) {
		this.payloadSize = payloadSize;
		return this;
	}

	public ProbeRequest setMaxHops(int maxHops) {
		this.maxHops = maxHops;
		return this;
	}

	public ProbeRequest setLabel(String label) {
		this.label = label;
		return this;
	}

	public ProbeRequest setVendor(String vendor) {
		this.vendor = vendor;
		return this;
	}

	public ProbeRequest setDnsServers(List<InetAddress> dnsServers) {
		this.dnsServers = dnsServers;
		return this;
	}

	public String getHost() {
		return host;
	}

	public int getCount() {
		return count;
	}

	public int getRetries() {
		return retries;
	}

	public int getTtl() {
		return ttl;
	}

	public int getPort() {
		return port;
	}

	/**
	 * A probe's result carries its error code (0 for none) where the port stands.
	 */
	public int getResultCode() {
		return getPort();
	}

	public String getLabel() {
		return label;
	}

	public String getVendor() {
		return vendor;
	}

	public List<InetAddress> getDnsServers() {
		return dnsServers;
	}

	public int getInterval() {
		return interval;
	}

	public int getPayloadSize() {
		return payloadSize;
	}

	public int getMaxHops() {
		return maxHops;
	}

	public ProbeRequest setPort(int port) {
		this.port = port;
		return this;
	}

	/**
	 * Writes the same field as setLabel, so whichever of the two is called last wins.
	 */
	public ProbeRequest setLabelAlias(String alias) {
		this.label = alias;
		return this;
	}

	@Override
	public int describeContents() {
		// Nothing here writes file descriptors, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(host);
		dest.writeInt(count);
		dest.writeInt(interval);
		dest.writeInt(retries);
		dest.writeInt(ttl);
		dest.writeInt(payloadSize);
		dest.writeInt(maxHops);
		dest.writeInt(port);
		dest.writeString(label);
		dest.writeString(serviceName);
		dest.writeString(vendor);
		if (dnsServers == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			// InetAddress is Serializable, so Parcel writes each element as a serialized value;
			// the constructor reads them back with InetAddress's class loader.
			dest.writeList(dnsServers);
		}
	}

	/**
	 * Android calls CREATOR to rebuild single instances and arrays when unparcelling.
	 */
	public static final Creator<ProbeRequest> CREATOR = new Creator<ProbeRequest>() {
		@Override
		public ProbeRequest createFromParcel(Parcel in) {
			return new ProbeRequest(in);
		}

		@Override
		public ProbeRequest[] newArray(int size) {
			return new ProbeRequest[size];
		}
	};
}
