package com.tm.util;

import android.util.SparseArray;

/**
 * Names of the fixed Android system UIDs below the first application UID (10000).
 */
public final class UidNames {

	private static SparseArray<String> names;

	private UidNames() {
	}

	public static synchronized SparseArray<String> getNames() {
		if (names == null) {
			SparseArray<String> table = new SparseArray<>();
			table.put(0, "root");
			table.put(1000, "system");
			table.put(1001, "radio");
			table.put(1002, "bluetooth");
			table.put(1003, "graphics");
			table.put(1004, "input");
			table.put(1005, "audio");
			table.put(1006, "camera");
			table.put(1007, "log");
			table.put(1008, "compass");
			table.put(1009, "mount");
			table.put(1010, "wifi");
			table.put(1011, "adb");
			table.put(1012, "install");
			table.put(1013, "media");
			table.put(1014, "dhcp");
			table.put(1015, "sdcard_rw");
			table.put(1016, "vpn");
			table.put(1017, "keystore");
			table.put(1018, "usb");
			table.put(1019, "drm");
			table.put(1020, "mdnsr");
			table.put(1021, "gps");
			table.put(1023, "media_rw");
			table.put(1024, "mtp");
			table.put(1026, "drmrpc");
			table.put(1027, "nfc");
			table.put(1028, "sdcard_r");
			table.put(1029, "clat");
			table.put(1030, "loop_radio");
			table.put(1031, "mediadrm");
			table.put(1032, "package_info");
			table.put(1036, "logd");
			table.put(1037, "shared_relro");
			table.put(2000, "shell");
			table.put(2001, "cache");
			table.put(2002, "diag");
			table.put(9999, "nobody");
			names = table;
		}
		return names;
	}

	/**
	 * The name of a system UID, null for any other UID.
	 */
	public static String getName(int uid) {
		return getNames().get(uid);
	}
}
