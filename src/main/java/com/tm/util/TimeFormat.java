/*
 * Formats timestamps, durations and elapsed times as text and finds the start of billing periods.
 * Some formatters are static SimpleDateFormat instances built with the default locale when the
 * class loads; others are created per call. getPeriodStart picks the start from the Limit.Period
 * and the day count and falls back to 30 days back. Its package-private overload takes the
 * reference time as a parameter.
 */
package com.tm.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.tm.limit.Limit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeFormat {

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm",
            Locale.getDefault());
    private static final SimpleDateFormat weekdayFormat = new SimpleDateFormat("EE",
            Locale.getDefault());
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",
            Locale.getDefault());
    private static final SimpleDateFormat minuteSecondFormat = new SimpleDateFormat("mm:ss",
            Locale.getDefault());

    private static final Locale defaultLocale = Locale.getDefault();
    public static String formatTimestamp(long millis) { return formatDateAndTime(millis); }

    public static String formatDateAndTime(long millis)
    {
        Date d = new Date(millis);
        // Joins the locale's short date and a 24-hour time with a bar, for example a short date
        // followed by | 14:05.
        DateFormat dateformat3 = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return dateformat3.format(d) + " | " + timeFormat.format(d);
    }

    public static String formatDateOrWeekday(Context context, long date, int selected) {
        // A selection above 7 switches from the weekday abbreviation to a numeric date.
        if (selected > 7) {           
            return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_NUMERIC_DATE);
        }
        return weekdayFormat.format(date);
    }

    public static String formatDateLong(Context context, long date)
    {
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_NUMERIC_DATE);
    }

    public static String formatElapsed(long elapsedSecond) {
        long millis = elapsedSecond * 1000;
        Date d = new Date(millis);
        SimpleDateFormat dateFormat;
        // At one hour or more the hours field appears; below that, only mm:ss. GMT+0 stops the
        // Date from shifting by the local offset, so 3725 s gives 01:02:05 and 125 s gives 02:05.
        if (millis >= DateUtils.HOUR_IN_MILLIS) {
            dateFormat = timeFormat;
        } else {
            dateFormat = minuteSecondFormat;
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return dateFormat.format(d);
    }

    public static String formatWithPattern(long date, String pattern) {
        Date d = new Date(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, defaultLocale);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return dateFormat.format(d);
    }

    public static String formatDuration(Date utcStart, Date utcEnd) {
        long fullSeconds = (utcEnd.getTime() - utcStart.getTime()) / 1000;
        return formatHms(fullSeconds);
    }

    /**
     * Hours wrap at 24 and whole days are dropped: 90061 s is 25 h 1 m 1 s and prints as 1:01:01.
     */
    public static String formatHms(long fullSeconds) {
        long hours = fullSeconds / 3600 % 24;
        long minutes = fullSeconds / 60 % 60;
        long seconds = fullSeconds % 60;

        return String.format("%d:%02d:%02d", hours, minutes,
                seconds);
    }

    public static long getEndOfToday() {
        // Last millisecond of the local day, read from the system clock.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    public static String formatHoursMinutes(double time) {
        // Takes seconds: 3720 is 1 hour and 2 minutes and prints as 01:02. A part of zero or less
        // prints as 00, and hours of 100 or more keep all their digits.
        int hoursInt = (int) Math.floor(time / (60*60));
        int minutesInt = (int) Math.floor(time % (60*60) / 60);

        String result;
        if (hoursInt <= 0)
        {
            result = "00:";
        }
        else
        {
            result = padTwo(hoursInt) + ":";
        }

        if (minutesInt <= 0)
        {
            result += "00";

        }
        else
        {
            result += padTwo(minutesInt);
        }

        return result;
    }

    private static String padTwo(int value) {
        if (value < 10) {
            return "0" + value;
        } else {
            return value + "";
        }
    }

    public static long getPeriodStart(int billingDayOfMonth, Limit.Period period, int periodDays) {
        return getPeriodStart(billingDayOfMonth, period, periodDays, System.currentTimeMillis());
    }

    static long getPeriodStart(int billingDayOfMonth, Limit.Period period, int periodDays, long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);

        long result;
        if (period == Limit.Period.MONTH) // Monthly
        {
            // Keeps the current time of day, so the start is not at midnight. Example on 10 May
            // with billing day 15: 15 May lies ahead, so 15 April is used. The default lenient
            // Calendar rolls a day past the month's end into the next month.
            cal.set(Calendar.DAY_OF_MONTH, billingDayOfMonth);
            result = cal.getTimeInMillis();
            if (result > timeInMillis) // result > current date -> we use previous month
            {
                cal.add(Calendar.MONTH, -1);
                result = cal.getTimeInMillis();
            }
        }
        else if (period == Limit.Period.WEEK) // Weekly
        {
            // Sets the weekday within the current calendar week. If that lies ahead, steps back
            // exactly seven days.
            cal.set(Calendar.DAY_OF_WEEK, billingDayOfMonth); // billingDayOfMonth is the weekday for weekly periods
            result = cal.getTimeInMillis();
            if (result > timeInMillis) { // result > current date -> we use previous week
                result = result - (1000 * 60 * 60 * 24 * 7);
            }
        }
        else if ((periodDays == 1) && (period != Limit.Period.DISABLED)) // Daily
        {
            // A daily period starts at local midnight.
            result = DateHelper.getStartOfDay(timeInMillis); // Start at midnight
        }
        else if ((periodDays > 1) && (period != Limit.Period.DISABLED)) // Every X days
        {
            cal.set(Calendar.DAY_OF_MONTH, billingDayOfMonth);
            result = cal.getTimeInMillis();
            if (result > timeInMillis) {
                cal.add(Calendar.MONTH, -1);
                result = cal.getTimeInMillis();
            }
            // The 1000L literal makes the product a long, so large day counts do not overflow int.
            // The loop then moves forward whole periods from the month anchor until the start is
            // within one period of now. Example with 10 days, anchor 1 May and now 25 May: the
            // threshold is 15 May, so 1 May, then 11 May, then 21 May is returned.
            long milliDays = periodDays * 1000L * 60L * 60L * 24L;

            long previousPeriodStart = timeInMillis - milliDays;
            while (result < previousPeriodStart) {
                result += milliDays; // add given days to calculate next period start
            }
        }
        else {
            // No billing period defined - Fallback: 30 days ago
            cal.add(Calendar.DAY_OF_YEAR, -30);
            // Reached for DISABLED and for periods whose day count is below 1.
            result = cal.getTimeInMillis();
        }
        return result;
    }

    public static long getPreviousMonth(long instant) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(instant);
    	cal.add(Calendar.MONTH, -1);
    	return cal.getTimeInMillis();
    }
}
