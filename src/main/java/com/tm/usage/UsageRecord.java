package com.tm.usage;

import android.graphics.drawable.Drawable;

/**
 * A network connection of an app, as the kernel's connection tables (/proc/net) list it: its
 * protocol, local and remote address (hex, as there) and port, state, queued bytes and the uid
 * that owns it; the connection list adds the app's package, name and icon, and the map the
 * position of the remote host.
 */
public class UsageRecord {

	String protocol;
	String localAddress;
	int localPort;
	String remoteAddress;
	int remotePort;
	int state;
	long txQueue;
	long rxQueue;
	int uid;
	long timestamp;

	private String packageName;
	private String appName;
	private Drawable icon;
	private double latitude;
	private double longitude;

	public String getProtocol() {
		return protocol;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	/**
	 * The kernel's state number; for TCP 1 established up to 0x0B closing, 0x0A listening.
	 */
	public int getState() {
		return state;
	}

	public int getUid() {
		return uid;
	}

	/**
	 * When the connection tables were read.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The remote host and port.
	 */
	public String getName() {
		return UsageFormat.formatAddress(remoteAddress) + ":" + remotePort;
	}

	/**
	 * The app's name, as the list set it.
	 */
	public String getLabel() {
		return appName;
	}

	/**
	 * The bytes queued in both directions.
	 */
	public long getTraffic() {
		return txQueue + rxQueue;
	}

	/**
	 * The bytes queued to send, as text.
	 */
	public String getUpload() {
		return UsageFormat.formatTraffic(txQueue);
	}

	/**
	 * No delay is measured for a connection.
	 */
	public double getPing() {
		return 0d;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
