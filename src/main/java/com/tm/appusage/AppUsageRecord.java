package com.tm.appusage;

/**
 * One app's traffic of a period: its package name (or its uid, for the rows of no package) and
 * its mobile and Wi-Fi bytes.
 */
public class AppUsageRecord {

	public String packageName;
	public long mobileBytes;
	public long wifiBytes;
}
