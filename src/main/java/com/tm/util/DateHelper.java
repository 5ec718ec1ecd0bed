/*
 * Calendar-based helpers for day, week, month and billing-period boundaries, plus timestamp text
 * formats. Most period methods read the time from an IClock, snap it to local midnight, then step
 * back by days or months. Month steps go through setDayOfMonth, which clamps a start day past the
 * month's end to the month's last day. getMonthStart anchors the monthly, previous-month and
 * custom-cycle methods.
 */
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
        // Shifts to local wall time, trims to a whole day, then shifts back. Example in UTC+2:
        // 01:00 local on day D is 23:00 UTC of D-1. Adding 2 h gives 01:00 of D and the modulo
        // removes 1 h. Subtracting 2 h then yields 22:00 UTC of D-1, which is local midnight of D.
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
		// A negative offset prints as its 32-bit two's complement. For example, timestamp 255 at
		// UTC+1 gives ff#36ee80, and at UTC-1 it gives ff#ffc91180.
		int offset = TimeZone.getDefault().getOffset(timestamp);
		return Long.toHexString(timestamp) + '#' + Integer.toHexString(offset);
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDateTime(final long dateInMillis)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(dateInMillis));
	}

	public static long getStartOfHour(long time) {
        // Trims on the UTC epoch, so the result is a local hour start only in zones whose offset
        // is a whole number of hours.
        return time - time % (60 * 60 * 1000);
    }

	/** Midnight of the latest day of the month {@code startDay} (cut to the month's length) not after now. */
	public static long getMonthStart(IClock clock, int startDay) {
		final Calendar cal = midnight(clock.currentTimeMillis());
		final long now = clock.currentTimeMillis();
		// Example: on 10 March with startDay 15, 15 March lies ahead, so the date moves to 1
		// February and then to 15 February. With startDay 31, a 28-day February lands on the 28th.
		setDayOfMonth(cal, startDay);
		if (cal.getTimeInMillis() > now) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, -1);
			setDayOfMonth(cal, startDay);
		}
		return cal.getTimeInMillis();
	}

	/** Days of the monthly period that begins at {@link #getMonthStart}. */
	public static int getMonthLength(IClock clock, int startDay) {
		return monthLength(getMonthStart(clock, startDay), startDay);
	}

	public static long getLastMonthStart(IClock clock, int startDay) {
		final Calendar cal = midnight(getMonthStart(clock, startDay));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, -1);
		setDayOfMonth(cal, startDay);
		return cal.getTimeInMillis();
	}

	public static int getLastMonthLength(IClock clock, int startDay) {
		return monthLength(getLastMonthStart(clock, startDay), startDay);
	}

	/** Midnight of the latest {@code dayOfWeek} (Calendar.SUNDAY = 1 ... SATURDAY = 7) not after now. */
	public static long getWeekStart(IClock clock, int dayOfWeek) {
		final Calendar cal = midnight(clock.currentTimeMillis());
		// With a value from 1 to 7 this steps back at most six days. Any other value never
		// matches, so the loop never ends.
		while (cal.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
			cal.add(Calendar.DATE, -1);
		}
		return cal.getTimeInMillis();
	}

	public static int getWeekLength(IClock clock, int dayOfWeek) {
		return 7;
	}

	public static long getLastWeekStart(IClock clock, int dayOfWeek) {
		final Calendar cal = midnight(getWeekStart(clock, dayOfWeek));
		cal.add(Calendar.DATE, -7);
		return cal.getTimeInMillis();
	}

	public static int getLastWeekLength() {
		return 7;
	}

	/** Midnight of yesterday. */
	public static long getLastDayStart(IClock clock) {
		return getStartPastDays(clock, 1);
	}

	/** Midnight of the day {@code days} days before today. */
	public static long getStartPastDays(IClock clock, int days) {
		final Calendar cal = midnight(clock.currentTimeMillis());
		cal.add(Calendar.DATE, -days);
		return cal.getTimeInMillis();
	}

	/**
	 * Start and stop of the current period of {@code numberOfDays} days, the periods counted on
	 * from the latest month start on {@code startDay}.
	 */
	public static long[] getCustomBillingCycleStartStop(IClock clock, int startDay, int numberOfDays) {
		// At least one day, so each pass of the loop below moves forward.
		final int days = Math.max(1, numberOfDays);
		final Calendar cal = midnight(getMonthStart(clock, startDay));
		final Calendar next = (Calendar) cal.clone();
		next.add(Calendar.DATE, days);
		// Steps whole periods until next passes now. Example with month start 1 March, 10 days and
		// now 25 March: 1 to 11, then 11 to 21, then 21 to 31 March, which is returned.
		while (next.getTimeInMillis() <= clock.currentTimeMillis()) {
			cal.add(Calendar.DATE, days);
			next.add(Calendar.DATE, days);
		}
		return new long[] {cal.getTimeInMillis(), next.getTimeInMillis()};
	}

	private static Calendar midnight(long time) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	private static void setDayOfMonth(Calendar cal, int day) {
		// Clamps day into the range from 1 to the month's last day: 0 becomes 1, and 31 in April
		// becomes 30.
		cal.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH))));
	}

	private static int monthLength(long start, int startDay) {
		final Calendar next = midnight(start);
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		setDayOfMonth(next, startDay);
		// Rounded rather than truncated because a span across a daylight-saving change is an hour
		// short or long. For example, 15 March to 15 April across a spring-forward change is one
		// hour short of 31 days and still rounds to 31.
		return (int) Math.round((next.getTimeInMillis() - start) / 86400000.0);
	}

}
