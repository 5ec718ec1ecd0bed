/*
 * Formats speeds, byte counts and durations as localized text, with unit strings from the app
 * resources. Byte values are scaled to B, KB, MB or GB by powers of 1024 and rounded to two
 * decimals. NumberFormat then limits them to the requested fraction digits. Speeds switch units at
 * 1000, and durations switch from milliseconds to seconds at 1000.
 */
package com.tm.util;

import android.content.Context;

import com.evnedex.tmplus.R;

import java.text.NumberFormat;

public final class TrafficFormat
{

    public static String formatSpeed(Context context, int kByteSec, int digits) {
        return formatSpeedWithUnits(context, kByteSec, digits);
    }

    public static String formatSpeed(Context context, Double kByteSec, int digits) {
        if (kByteSec == null)
        {
            // A null speed is shown as zero.
            kByteSec = 0.0;
        }
        return formatSpeedWithUnits(context, kByteSec, digits);
    }

    private static String formatSpeedWithUnits(Context context, double bytePerSecond, int fractionDigits)
    {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(fractionDigits);
        // A minimum of one fraction digit also raises the maximum to one when fractionDigits is 0,
        // so a speed always shows at least one decimal.
        nf.setMinimumFractionDigits(1);

        // Values under 1000 keep the speed_kbps unit. From 1000 the value is divided by 1000, so
        // 2500 becomes 2.5 with speed_mbps.
        if (bytePerSecond < 1000)
        {
            return nf.format(bytePerSecond)
                    + " "
                    + context.getString(R.string.speed_kbps);
        }
        else
        {
            return nf.format(roundTwoDecimals(bytePerSecond / 1000))
                    + " "
                    + context.getString(R.string.speed_mbps);
        }
    }

    public static String formatBytesAuto(final Context context, double bytes) 
    {
        if (bytes < 1073741824) // < 1 Gigabyte -> no decimals
        {
            return formatBytes(context, bytes, 0);
        }
        else // >= 1 Gigabyte -> 1 decimal
        {
            return formatBytes(context, bytes, 1);
        }
    }
    
    public static String formatBytes(Context context, double bytes, int fractionDigits) 
    {
        return formatBytesWithUnit(context, bytes, fractionDigits, DataUnit.Bytes);
    }

    public static String formatBytesWithUnit(Context context, double bytes, int fractionDigits, DataUnit unit)
    {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(fractionDigits);
        nf.setMinimumFractionDigits(0);
        if (unit != DataUnit.Bytes) {
            bytes = toBytes(bytes, unit);
        }
        // Example with one fraction digit: 1536 bytes shows as 1.5 KB, and 1610612736 bytes shows
        // as 1.5 GB.
        if (bytes < 1024) { // < 1 KB -> show bytes
            return nf.format(roundTwoDecimals(bytes)) + " B";
        }
        else if ((bytes >= 1024) && (bytes < 1048576)) { // < 1 MB -> show KBytes
            return nf.format(roundTwoDecimals(bytes / 1024)) + " " + context.getString(R.string.unit_kb);
        }
        else if ((bytes >= 1048576) && (bytes < 1073741824)) {// < 1 GB -> show MBytes
            return nf.format(roundTwoDecimals(bytes / 1048576)) + " " + context.getString(R.string.unit_mb);
        }
        else {// >= 1GB -> show GBytes
            return nf.format(roundTwoDecimals(bytes / 1073741824)) + " " + context.getString(R.string.unit_gb);
        }
    }

    private static double toBytes(double value, DataUnit unit) {
        if (unit == DataUnit.Bit)
            return (value / 8); // bit -> bytes = divide by 8
        else if (unit == DataUnit.KB)
            return (value * 1024); // kb -> bytes = multiply by 1024
        else if (unit == DataUnit.MB)
            return (value * 1048576); // mb -> bytes = multiply by 1048576
        else if (unit == DataUnit.GB)
            return (value * 1073741824); // gb -> bytes = multiply by 1073741824
        else
            return value; // else: b -> bytes = as is

    }

    public static double roundTwoDecimals(double d)
    {
        // Math.rint breaks ties toward the even neighbour, so 0.125 gives 0.12, not 0.13.
        return Math.rint(d * 100.0) / 100.0;
    }

    public static String formatMillis(Context context, double ms)
    {
        return truncateToString(ms) + " " + context.getString(R.string.unit_ms);
    }

    private static String truncateToString(double value)
    {
        // The cast truncates toward zero: 12.9 ms prints as 12.
        return Integer.toString((int) value);
    }

    public static String formatDuration(Context context, int dur)
    {
       if (dur < 1000)
       {
           return truncateToString(dur) + " " + context.getResources().getString(R.string.unit_ms);
       }
       // Integer division drops the remainder: 1999 prints as 1 with the seconds unit.
       return dur / 1000 + " " + context.getResources().getString(R.string.unit_sec);
    }

    public static String formatDurationFixed(Context context, int dur, int fractionDigits)
    {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(fractionDigits);
        nf.setMinimumFractionDigits(fractionDigits);
        if (dur < 1000)
        {
            return nf.format(dur) + " " + context.getResources().getString(R.string.unit_ms);
        }
        // Unlike formatDuration, this keeps the fraction: 1500 with one digit prints as 1.5 with
        // the seconds unit.
        return nf.format(dur / 1000.0) + " " + context.getResources().getString(R.string.unit_sec);
    }

    public static String formatSeconds(Context context, int seconds, int fractionDigits)
    {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(fractionDigits);
        nf.setMinimumFractionDigits(fractionDigits);
        // The value is divided by 1000 like a millisecond count, so 1500 with one digit prints as
        // 1.5.
        return nf.format(seconds / 1000.0) + " " + context.getResources().getString(R.string.unit_sec);
    }


    public enum DataUnit {
        Bit,
        Bytes,
        KB,
        MB,
        GB
    }
}
