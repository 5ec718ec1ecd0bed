package com.tm.util;

import android.annotation.SuppressLint;

import com.tm.system.SystemInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

	public static int getDayOfYear(long dateInMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateInMillis);
		return cal.get(Calendar.DAY_OF_YEAR);
	}

	public static long getMidnightDaysAgo(int daysAgo) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(SystemInfo.getCurrentTimestamp());
		cal.add(Calendar.DAY_OF_YEAR, daysAgo * (-1));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

    public static long getStartOfDay(long dateInMillis) {
        final long timeZoneOffSet = TimeZone.getDefault().getOffset(dateInMillis);
        final long dateInMillisAdjusted = dateInMillis + timeZoneOffSet;

        return dateInMillisAdjusted - (dateInMillisAdjusted % (24 * 60 * 60 * 1000)) - timeZoneOffSet;
    }

    public static long getEndOfDay(long dateInMillis) {
        return getStartOfDay(dateInMillis) + (24 * 60 * 60 * 1000) - 1;
    }

	public static String describeDate(Date date) {
		if (date == null) {
			return "null";
		}

		return formatHexTime(date.getTime());
	}

	/**
	 * @param timestamp timestamp in milliseconds to be formatted
	 * @return a hex-string consisting of milliseconds and offset separated by '#'
	 */
	public static String formatHexTime(final long timestamp) {
		int offset = TimeZone.getDefault().getOffset(timestamp);
		return Long.toHexString(timestamp) + '#' + Integer.toHexString(offset);
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDateTime(final long dateInMillis)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(dateInMillis));
	}

	public static long getStartOfHour(long time) {
        return time - time % (60 * 60 * 1000);
    }

}
