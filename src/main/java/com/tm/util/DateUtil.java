package com.tm.util;

import java.util.Date;

/**
 * The middle generation's date texts.
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * The date as yyyy-MM-dd HH:mm:ss in the device's zone.
	 */
	public static String format(Date date) {
		return DateHelper.formatDateTime(date.getTime());
	}
}
