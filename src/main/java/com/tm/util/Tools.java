/*
 * Static helpers for the monitoring code: JSON getters that fall back to defaults, parsing of
 * semicolon-separated target strings into STTarget objects, formatting of durations, time spans
 * and byte sizes, hex encodings of times and counters, packing of coordinates into one long, and a
 * support email chooser. A byte-level group converts hex, computes a CRC-16 and a 64-bit CRC, and
 * XORs buffers with a bit stream produced by the same 64-bit register and polynomial as the CRC.
 * That stream is made either bit by bit or eight bits at a time through two tables the static
 * initializer fills at class load. All state is static: the tables, shared DecimalFormat instances
 * and a cached signature flag.
 */
package com.tm.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.tm.monitoring.STTarget;
import com.tm.monitoring.TMCoreMediator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Tools
{
    /**
     * Declaration order matters: getTraffic_Limit_Unit moves to the next larger unit through
     * ordinal()+1, so B, KB, MB, GB must stay ascending.
     */
    public enum Unit
    {
        B, KB, MB, GB
    }


    /**
     * Chooses the number pattern in ToDataUnitString(double, Format): DECIMAL keeps up to two
     * fraction digits, INTEGER keeps one only below 10 for units above bytes.
     */
    public enum Format
    {
        INTEGER, DECIMAL
    }


    public enum Aggregation_Interval
    {
        Month, Day
    }


    /**
     * Largest value writeString emits with 8 hex digits; MAX_USHORT below is the limit for 4
     * digits.
     */
    private static long           MAX_UINT            = 4294967295L;
    private static long           MAX_USHORT          = 65535;

    /**
     * Register start value for every CRC-64 computation; all 64 bits set.
     */
    private static long           CRC64_SEED          = 0xFFFFFFFFFFFFFFFFL;
    private static long           CRC64_POLY          = 0x42F0E1EBA9EA3693L;
    /**
     * Bit 63 of the register, tested before each shift to decide whether the polynomial is XORed
     * in.
     */
    private static long           MASK_MSB64          = 0x1L << ( 8 * 8 - 1 );

    // Scrambler tables 64-bit
    private static long[]         TableScrambler      = new long[256];
    /**
     * TableScrambler[i] and TableScramblerOutput[i] hold, for a register whose top byte is i and
     * whose lower bits are zero, the register after eight scrambler steps and the eight bits
     * emitted, first bit in the highest position.
     */
    private static byte[]         TableScramblerOutput= new byte[256];



    /**
     * Upper-case digit table indexed by nibble in getHex.
     */
    final static String           HEXES               = "0123456789ABCDEF";

    /**
     * Shared formats use US symbols so the decimal mark is always '.', whatever the device locale;
     * '#' digits drop trailing zeros, so 1.50 prints as "1.5".
     */
    private static DecimalFormat  theDecimalFormat           = new  DecimalFormat( "#####.##", new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat  theDecimalFormatS          = new  DecimalFormat( "###",      new DecimalFormatSymbols(Locale.US));
    private static DecimalFormat  theDecimalFormatS2          = new  DecimalFormat( "##.#",      new DecimalFormatSymbols(Locale.US));
    /**
     * Built without explicit symbols, so the grouping separator follows the default locale at
     * class load.
     */
    private static DecimalFormat  theDecimalFormatIntegerThousandSep = new  DecimalFormat( "#,###" );

    /**
     * Fills both scrambler tables once; each entry runs the same eight steps that ScrambleBitwise
     * runs per byte.
     */
    static
    {
        for ( int idx=0; idx<256; idx++ )
        {
            // The index is placed in the top byte because only bits 56 to 63 reach bit 63 during
            // eight one-bit shifts.
            long remainder = ((long )idx << 56);
            byte  bOut     = 0;

            for ( int bit=0; bit<8; bit++ )
            {
                // The emitted bit equals the register's MSB before the step, collected MSB-first
                // into bOut.
                bOut <<= 1;

                if ( (MASK_MSB64 & remainder) != 0 )
                {
                    bOut |= 1;
                    remainder <<= 1;
                    remainder ^= CRC64_POLY;
                }
                else
                {
                    remainder <<= 1;
                }
            }

            TableScrambler[idx]       = remainder;
            TableScramblerOutput[idx] = bOut;
        }
    }

    protected static final String TAG = "RO.Tools";

    /**
     * Turns each "port;destination;maxFileSize;testCode" string into an STTarget. A null or empty
     * array gives one default-constructed STTarget. Otherwise the result has one slot per input,
     * and a slot stays null when its string has fewer than two fields or an empty destination.
     */
    public static STTarget[] getSTTargets(String[] arr)
    {
        STTarget[] sttargets;
        if (arr == null || arr.length == 0)
        {
            sttargets = new STTarget[1];
            sttargets[0] = new STTarget();
        }
        else
        {
            sttargets = new STTarget[arr.length];
            for (int idxTarget = 0; idxTarget<arr.length; idxTarget++)
            {
                // split drops trailing empty fields, so "80;host;;" yields two fields and
                // maxFileSize and testCode keep their defaults.
                String[] strArray = arr[idxTarget].split( ";" );
                if (strArray != null && strArray.length > 0)
                {
                    int len = strArray.length;
                    int port = 0;
                    int maxFileSize = 0;
                    String destination = null;
                    String testCode = null;
                    try
                    {
                        // Port and destination are read only as a pair; a single field leaves
                        // destination null, and that slot then gets no target.
                        if (len>1)
                        {
                            // malformed numbers fall back to 0
                            try
                            {
                                port = Integer.parseInt(strArray[0]);
                            }
                            catch (Exception e)
                            {
                            }
                            destination = strArray[1];
                        }
                        try
                        {
                            // An empty or non-numeric size keeps 0; the parse error is swallowed
                            // here, not reported through TMCoreMediator.
                            if (len>2) if (strArray[2] != null && strArray[2].length()>0) maxFileSize = Integer.parseInt(strArray[2]);
                        }
                        catch (Exception e)
                        {
                        }
                        if (len>3) testCode = strArray[3];
                        if (destination != null && destination.length()>0)
                        {
                            sttargets[idxTarget] = new STTarget(port, destination, maxFileSize, testCode);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any other failure is handed to TMCoreMediator and the slot stays null;
                        // the loop carries on with the next string.
                        TMCoreMediator.onException( e );
                    }
                }

            }
        }
        return sttargets;
    }

    /**
     * Reads a JSON array of strings under name. If the key is missing or json is null, def is
     * returned as the same reference; if any element fails to convert, the partly filled array is
     * discarded and def is returned instead.
     */
    public static String[] getStringArray(JSONObject json, String name, String[] def)
    {
        String[] ret = def;
        if (json != null && json.has( name ))
        {
            try
            {
                JSONArray array = json.getJSONArray( name );
                int len = array.length();
                ret = new String[len];
                for ( int i = 0; i < len; i++)
                {
                    ret[i]=array.getString( i );
                }
            }
            catch (Exception e)
            {
                ret = def;
            }
        }
        return ret;
    }


    /**
     * Each typed getter below returns def when json is null, the key is absent, or org.json cannot
     * convert the value; a conversion error never leaves the method.
     */
    public static String getString(JSONObject json, String name, String def)
    {
        String ret = def;
        if (json != null && json.has( name ))
        {
            try
            {
                ret = json.getString( name );
            }
            catch (Exception e)
            {
                ret = def;
            }
        }
        return ret;
    }

    public static boolean getBoolean(JSONObject json, String name, boolean def)
    {
        boolean ret = def;
        if (json != null && json.has( name ))
        {
            try
            {
                ret = json.getBoolean( name );
            }
            catch (Exception e)
            {
                ret = def;
            }
        }
        return ret;
    }

    public static double getDouble(JSONObject json, String name, double def)
    {
        double ret = def;
        if (json != null && json.has( name ))
        {
            try
            {
                ret = json.getDouble( name );
            }
            catch (Exception e)
            {
                ret = def;
            }
        }
        return ret;
    }

    public static long getLong(JSONObject json, String name, long def)
    {
        long ret = def;
        if (json != null && json.has( name ))
        {
            try
            {
                ret = json.getLong( name );
            }
            catch (Exception e)
            {
                ret = def;
            }
        }
        return ret;
    }

    public static int getInt(JSONObject json, String name, int def)
    {
        int ret = def;
        if (json != null && json.has( name ))
        {
            try
            {
                ret = json.getInt( name );
            }
            catch (Exception e)
            {
                ret = def;
            }
        }
        return ret;
    }

    /**
     * Rounds a traffic amount up to a billing step: nothing at or below 0, minsize up to minsize,
     * then whole increments above minsize. With minsize 60 and increment 10: 30 gives 60, 65 gives
     * 70 (rest 5, plus 5), 70 stays 70.
     */
    public static int duration(int traffic, int minsize, int increment)
    {
        // Clamping both to at least 1 keeps the modulo below from dividing by zero and makes a
        // non-positive minsize act as 1.
        minsize = Math.max( minsize, 1 );
        increment = Math.max( increment, 1 );
        int retval = traffic;
        if (traffic<=0) retval = 0;
        else if (traffic <= minsize) retval = minsize;
        else
        {
            int rest = (traffic-minsize) % increment;
            if (rest > 0)
            {
                retval += increment - rest;
            }
        }
        return retval;
    }

    /**
     * Formats seconds as "HH:MM:SS", dropping the hour part when it is zero; fractions are
     * floored. 3725.9 gives "01:02:05" and 125 gives "02:05".
     */
    public static String formattedDuration(final double _dSeconds_a)
    {
        int nHours     = (int)(Math.floor(_dSeconds_a / 3600));
        int nMinutes   = (int)(Math.floor((_dSeconds_a % 3600) / 60));
        int nSeconds   = (int)(Math.floor((_dSeconds_a % 3600) % 60));

        String strLabel = "";

        if (nHours<=0) strLabel += ""; else  strLabel += get2Dec(nHours) + ":";

        if (nMinutes<=0) strLabel += "00:"; else strLabel += get2Dec(nMinutes) + ":";

        if (nSeconds<=0) strLabel += "00" ; else strLabel += get2Dec(nSeconds);

        return strLabel;
    }

    /**
     * Same split as formattedDuration but keeps hours and minutes and always shows both; 3725
     * gives "01:02" and 59 gives "00:00".
     */
    public static String formattedDuration2(final double _dSeconds_a)
    {
        int nHours     = (int)(Math.floor(_dSeconds_a / 3600));
        int nMinutes   = (int)(Math.floor((_dSeconds_a % 3600) / 60));

        String strLabel = "";

        if (nHours<=0) strLabel += "00:"; else  strLabel += get2Dec(nHours) + ":";

        if (nMinutes<=0) strLabel += "00"; else strLabel += get2Dec(nMinutes);

        return strLabel;
    }

    /**
     * Pads only to two digits; values of 100 or more print in full, so 120 hours shows as "120".
     */
    private static String get2Dec(final int nValue_a)
    {
        if ( nValue_a < 10 )
        {
            return "0" + nValue_a;
        }
        else
        {
            return "" + nValue_a;
        }
    }

    /**
     * Derives a key from the challenge as the SHA-1 digest turned into hex text by
     * ByteBuilder.asHex, returned as that text's bytes in the platform default charset. On any
     * failure, including a null challenge, it returns an empty array rather than null.
     */
    public static byte[] randomKey(byte[] challenge)
    {
        byte[] key = null;
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(challenge);
            byte[] digest = messageDigest.digest();
            String calKey = ByteBuilder.asHex(digest);
            key = calKey.getBytes();
        }
        catch (Exception e)
        {
            key = new byte[0];
        }

        return key;
    }

    /**
     * Returns unix time of current day starting at midnight. Time zone affects the time value, i.e. you only get start of day at midnight local time.
     * @param _time Timestamp to convert
     * @return Long value of time stamp at start of given day
     */
    public static long currentDayTs(long _time)
    {
        long time = _time;
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is looked up at the given instant, so it includes daylight saving in effect
        // then.
        int offset = timeZone.getOffset(time);
        time+= offset;
        // Truncating in shifted time lands on local midnight. With offset +2h, 01:00 local is
        // 23:00 UTC the day before; adding 2h gives 01:00, truncating gives 00:00, and subtracting
        // 2h gives 22:00 UTC, which is local midnight.
        time -= time % 86400000L;
        time -= offset;
        return time;
    }

    /**
     * Encodes a millisecond timestamp and an offset as "hex#hex"; an offset of 3600000 ms becomes
     * "36ee80", and a negative offset prints as eight hex digits of its two's complement.
     */
    public static String timeToHex(long time, int localOffsetMs)
    {
        StringBuilder sb = new StringBuilder(Long.toHexString(time));
        sb.append("#").append(Integer.toHexString(localOffsetMs));
        return sb.toString();
    }

    public static String timeToHex(long time)
    {
        TimeZone tz = TimeZone.getDefault();
        return timeToHex(time, tz.getOffset(time));
    }

    /**
     * A null date gives the literal text "null". Otherwise the new GregorianCalendar carries the
     * default time zone, so the offset part is local.
     */
    public static String dateToHex(Date dtTimeStamp)
    {
        if (dtTimeStamp == null) return "null";
        Calendar cal = new GregorianCalendar();
        cal.setTime(dtTimeStamp);
        return dateToHex(cal);
    }

    /**
     * Unlike timeToHex(long), the offset comes from the calendar's own time zone at its instant.
     */
    public static String dateToHex(Calendar cal)
    {
        String retValue;
        if (cal == null) retValue = "null";
        else
        {
            long millis = cal.getTimeInMillis();
            int tzOffset = cal.getTimeZone().getOffset(millis);
            retValue = Long.toHexString(millis)+"#"+Integer.toHexString(tzOffset);
        }
        return retValue;
    }

    /**
     * Renders a span as [d.][hh:][mm:]ss[.mmm], starting at the largest non-zero part; once a part
     * is printed, every smaller part is padded to two digits. 90061500 with printms gives
     * "1.01:01:01.500", 61000 gives "01:01", and 5000 gives "5".
     */
    public static String timeSpanToString(long ms, boolean printms)
    {
        String res = "";
        long secs = ms / 1000;
        // Milliseconds left after whole seconds, 0 to 999 for non-negative input; they print only
        // when printms is set.
        int msecs = (int)(ms - secs * 1000);
        int days = 0;
        int hours = 0;
        int minutes = 0;

        days = (int)(secs / 24 / 3600);
        // The cast to long keeps days*24*3600 from overflowing int for spans of many years.
        if (days != 0) secs -= ((long)days * 24 * 3600);

        hours = (int)(secs / 3600);
        if (hours != 0) secs -= (hours * 3600);

        minutes = (int)(secs / 60);
        if (minutes != 0) secs -= (minutes * 60);

        boolean started = false;

        if (days != 0)
        {
            started = true;
            res += days + ".";
        }

        if (started || hours != 0)
        {
            if (hours < 10) res += "0" + hours + ":";
            else res += hours + ":";
            started = true;
        }

        if (started || minutes != 0)
        {
            if (minutes < 10) res += "0" + minutes + ":";
            else res += minutes + ":";
            started = true;
        }


        // Seconds get a leading zero only after a larger part, so a bare "5" stays unpadded.
        if (secs < 10 && started) res += "0" + secs;
        else res += secs;

        if (printms)
        {
            // The "000" pattern always prints three digits, so 5 ms becomes ".005".
            DecimalFormat tmpF = new DecimalFormat("000", new DecimalFormatSymbols(Locale.US));
            res += "." + tmpF.format(msecs);
        }
        return res;
    }

    /**
     * Will join two lists (of the same type), removing duplicates
     *
     * @param _l1
     *                first list
     * @param _l2
     *                second list
     * @return the non-repetitive join of both lists or null if both are null
     */

    @SuppressWarnings( "unused" )
    public static <T> List<T> joinLists(List<T> _l1, List<T> _l2)
    {
        // With two lists, the longer one is copied into a new ArrayList and deduplicated first,
        // then each element of the shorter one is appended if not already there. Equality comes
        // from equals, and the longer list's order comes first. When exactly one list is null, the
        // result comes straight from removeDuplicates on the other.
        List<T> newList = null;

        if (_l1 == null && _l2 == null)
        {
            newList = null;
        }
        else if (_l1 == null)
        {
            newList = removeDuplicates(_l2);
        }
        else if (_l2 == null)
        {

            newList = removeDuplicates(_l1);
        }
        else
        {
            newList = new ArrayList<T>();
            List<T> auxList;

            if (_l1.size() >= _l2.size())
            {
                newList.addAll(_l1);
                auxList = _l2;
            }
            else
            {
                newList.addAll(_l2);
                auxList = _l1;
            }

            newList = removeDuplicates(newList);

            // contains checks the growing newList, so duplicates inside auxList are also added
            // only once.
            for (T obj : auxList)
            {
                if (!newList.contains(obj))
                {
                    newList.add(obj);
                }
            }
        }

        return newList;
    }

    /**
     * Keeps the first occurrence of each element (by equals) and preserves order, removing later
     * copies with lastIndexOf until the last match is the current index. This is quadratic in list
     * size. A null input returns null.
     */
    public static <T> List<T> removeDuplicates(List<T> _obj)
    {
        if (_obj != null)
        {
            // subList returns a view over the whole input, so the removals below also remove those
            // elements from the caller's list, and the input list must support remove.
            List<T> _objNew = _obj.subList(0, _obj.size());
            if (_objNew.isEmpty()) return _objNew;

            int idx = 0;
            do
            {
                T i = _objNew.get(idx);
                int idxLast;
                for(;;)
                {
                    idxLast = _objNew.lastIndexOf(i);
                    // idxLast is never below idx, because every earlier position already holds a
                    // different element, so only later copies are removed.
                    if (idxLast != idx)
                        _objNew.remove( idxLast );
                    else
                        break;
                }

                idx++;
            } while (idx < _objNew.size());

            return _objNew;
        }
        return null;
    }

    /**
     * Opens a chooser for sending a support email with a subject carrying the app version and a
     * body of device build details, using a fixed recipient. The subject wording depends on the
     * isTMPlus flag of the TMCoreMediator configuration. ctx must be able to start an activity.
     */
    public static void sendEmail(Context ctx)
    {
        PackageManager pm = ctx.getPackageManager();
        String pkName = ctx.getPackageName();
        String versionName = "";
        try
        {
            PackageInfo pi = pm.getPackageInfo(pkName, 0);
            // If the package lookup fails, versionName stays empty and the subject shows "(v)".
            versionName = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        Intent i = new Intent( Intent.ACTION_SEND );
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        if (TMCoreMediator.getTMConfiguration().isTMPlus())
        {
            i.putExtra(Intent.EXTRA_SUBJECT,
                       "Traffic Monitor Plus for Android (v" + versionName + ")");
        }
        else
        {
            i.putExtra(Intent.EXTRA_SUBJECT,
                                    "Traffic Monitor for Android (v" + versionName + ")");
        }

        StringBuilder sb = new StringBuilder(1000);
        sb.append("The following information may help our support team in answering your questions:\r\n");
        sb.append("  " + Build.FINGERPRINT + "\r\n");
        sb.append("  product=" + Build.PRODUCT);
        sb.append(", device=" + Build.DEVICE);
        sb.append(", display=" + Build.DISPLAY);
        sb.append(", id=" + Build.ID);
        sb.append(", radio=" + Build.RADIO + "\r\n");
        sb.append("  " + Build.MANUFACTURER + " " + Build.MODEL + "\r\n");
        sb.append("  v" + versionName + "\r\n");
        sb.append("  os=" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        sb.append(", brand=" + Build.BRAND + "\r\n");
        sb.append("  ");
        sb.append("\r\nPlease type your comments here:\r\n\r\n");
        i.putExtra(Intent.EXTRA_TEXT, sb.toString());
        ctx.startActivity(Intent.createChooser(i, "Select email application."));
    }

    /**
     * Both overloads use "#,###", so fractions are rounded away and grouping follows the default
     * locale.
     */
    public static String ToNumberString(final int _number_a)
    {
        return theDecimalFormatIntegerThousandSep.format(_number_a);
    }

    public static String ToNumberString(final double _number_a)
    {
        return theDecimalFormatIntegerThousandSep.format(_number_a);
    }

    public static String ToDataUnitString(final double _dataBytes)
    {
        return ToDataUnitString(_dataBytes, Format.DECIMAL);
    }

    /**
     * Scales by powers of 1024 and appends the unit name after _spaceTxt_a, formatted with the
     * caller's DecimalFormat. The thresholds compare the absolute value, so negative sizes keep
     * their sign and scale like positive ones.
     */
    public static String ToDataUnitString(final double _dataBytes, final DecimalFormat _format_a, final String _spaceTxt_a)
    {
        final double dDataBytesAbs = Math.abs(_dataBytes);
        double dDataBytes;
        Unit myUnit;

        if (dDataBytesAbs < 1024)
        {
            dDataBytes = _dataBytes;
            myUnit     = Unit.B;
        }
        else if (dDataBytesAbs < (1024 * 1024))
        {
            dDataBytes = _dataBytes / (1024);
            myUnit     = Unit.KB;
        }
        else if (dDataBytesAbs < (1024 * 1024 * 1024))
        {
            dDataBytes = _dataBytes / (1024 * 1024);
            myUnit     = Unit.MB;
        }
        else
        {
            dDataBytes = _dataBytes / (1024 * 1024 * 1024);
            myUnit     = Unit.GB;
        }

        return _format_a.format(dDataBytes) + _spaceTxt_a + myUnit.name();
    }

    /**
     * Same scaling as the previous overload. DECIMAL prints up to two fraction digits, so 1536
     * gives "1.5 KB". INTEGER keeps one fraction digit only for scaled values under 10 above
     * bytes: 1536 still gives "1.5 KB", 20480 gives "20 KB", and 900 gives "900 B".
     */
    public static String ToDataUnitString(final double _dataBytes, final Format _myFormat)
    {
        final double dDataBytesAbs = Math.abs(_dataBytes);
        double dDataBytes;
        Unit myUnit;

        if (dDataBytesAbs < 1024)
        {
            dDataBytes = _dataBytes;
            myUnit     = Unit.B;
        }
        else if (dDataBytesAbs < (1024 * 1024))
        {
            dDataBytes = _dataBytes / (1024);
            myUnit     = Unit.KB;
        }
        else if (dDataBytesAbs < (1024 * 1024 * 1024))
        {
            dDataBytes = _dataBytes / (1024 * 1024);
            myUnit     = Unit.MB;
        }
        else
        {
            dDataBytes = _dataBytes / (1024 * 1024 * 1024);
            myUnit     = Unit.GB;
        }

        String res;
        if (_myFormat == Format.DECIMAL)
        {
            res = theDecimalFormat.format(dDataBytes);
        }
        else
        {
        		if (myUnit != Unit.B && Math.abs(dDataBytes) < 10) res = theDecimalFormatS2.format(dDataBytes);
        		else res = theDecimalFormatS.format(dDataBytes);
        }
        res += " " + myUnit.name();
        return res;
    }

    /**
     * Appends _val as 4, 8 or 16 lower-case hex digits and returns the flag shifted left two bits,
     * with the width code in the low two bits: 0 writes nothing, 1 means up to 65535, 2 up to
     * 4294967295, 3 beyond. A flag of 0x01 with value 300 becomes 0x05 and appends "012c", so
     * repeated calls pack one code per value.
     */
    public static byte writeString(Formatter _fmValues, long _val, byte _bFlag)
    {
        long val = _val;
        byte bFlag = _bFlag;

        // Negative values are written as Long.MAX_VALUE, with code 3 and 16 digits.
        if (val < 0) val = Long.MAX_VALUE;
        bFlag <<= 2;
        if (val > 0)
        {
            if (val<= MAX_USHORT)
            {
                bFlag |= 0x01;
                _fmValues.format("%04x", val);
            }
            else if (val<= MAX_UINT)
            {
                bFlag |= 0x02;
                _fmValues.format("%08x", val);
            }
            else
            {
                bFlag |= 0x03;
                _fmValues.format("%016x", val);
            }
        }
        return bFlag;
    }


    /**
     * Scales a byte limit to the number shown with getTraffic_Limit_Unit. Above 10484711424 (9999
     * × 1048576) it divides into GB; above 10238976 (9999 × 1024) into MB; from 10000 bytes into
     * KB. If the scaled value is a whole multiple of 1024, it divides once more, so 2097152
     * becomes 2048 KB and then 2.
     */
    public static int getTraffic_Limit_Scaled(long _Traffic_Limit)
    {
        long res = _Traffic_Limit;
        if (_Traffic_Limit > 10484711424L)
        {
        		// The GB branch returns at once and skips the extra division, matching the unit
        		// method, which never moves past GB.
        		return (int)(_Traffic_Limit / (1024 * 1024 * 1024));
        }
        else if (_Traffic_Limit > 10238976L)
        {
            res = _Traffic_Limit / (1024 * 1024);
        }
        else if (_Traffic_Limit > 10000-1)
        {
            res = _Traffic_Limit / 1024;
        }
        // Zero also passes this test, so a limit of 0 stays 0 while the unit method reports KB.
        if (res%1024 == 0) res = res / 1024;
        return (int)res;
    }


    /**
     * Must make the same choice as getTraffic_Limit_Scaled so value and unit agree; 1024 bytes
     * gives B, which becomes KB because 1024 divides evenly, matching the scaled value 1.
     */
    public static Unit getTraffic_Limit_Unit(long _Traffic_Limit)
    {
        long temp = _Traffic_Limit;
        Unit res        = Unit.B;
        if (_Traffic_Limit > 10484711424L)
            {
            		res  = Unit.GB;
            		temp = _Traffic_Limit / (1024 * 1024 * 1024);
            }
        else if (_Traffic_Limit > 10238976L)
        		{
        			res = Unit.MB;
        			temp = _Traffic_Limit / (1024 * 1024);
        		}
        else if (_Traffic_Limit > 10000 - 1)
        {
            res = Unit.KB;
            temp = _Traffic_Limit / 1024;
        }
        if (temp%1024 == 0 && res != Unit.GB) res = Unit.values()[ res.ordinal()+1 ];
        return res;
    }

    /**
     * Produces text such as "2  MB", with two spaces between number and unit.
     */
    public static String getTraffic_Limit(long _Traffic_Limit)
    {
        Integer value = new Integer(getTraffic_Limit_Scaled(_Traffic_Limit));

        String sUnit = getTraffic_Limit_Unit(_Traffic_Limit).toString();
        return value + "  " + sUnit;
    }

    /**
     * Inverse of the scaling above. The cast to long before multiplying avoids int overflow, so 5
     * GB gives 5368709120. B, or any unit not listed, returns the value unchanged.
     */
    public static long getTraffic_Limit(int _Traffic_Limit, Unit _unit)
    {
         if (_unit == Unit.GB)      return (long)_Traffic_Limit * 1024*1024*1024;
         else if (_unit == Unit.MB) return (long)_Traffic_Limit * 1024*1024;
         else if (_unit == Unit.KB) return (long)_Traffic_Limit * 1024;
         return _Traffic_Limit;
    }

    /**
     * Declaration order starts at Sun, so Sun has ordinal 0.
     */
    public enum DayOfWeek {Sun,Mo,Tue,Wed,Thu,Fri,Sat}

    /**
     * Computes a 16-bit CRC over the bytes of a hex string, MSB first, with initial value 0xFFFF,
     * polynomial 0x1021 and no final XOR, returned as four upper-case hex digits.
     */
    public static String getCRC16(String strBase)
    {
    		int crc = 0xFFFF;          // initial value
    		int polynomial = 0x1021;   // 0001 0000 0010 0001  (0, 5, 12)

    		byte[] bytes = hexStringToByteArray(strBase);

    		for (int index = 0; index<bytes.length; index++)
    		{
    			for (int idx=0; idx<8;idx++)
    			{
    				boolean bit = ((bytes[index]   >> (7-idx) & 1) == 1);
    				boolean c15 = ((crc >> 15    & 1) == 1);
    				// crc keeps bits above 15 after shifting, but only bit 15 is ever tested, so
    				// they never affect the result and a single mask at the end is enough.
    				crc <<= 1;

    				if (c15 ^ bit) crc ^= polynomial;
    			}
    		}

    		crc &= 0xffff;
    		return String.format( "%04X", crc );
    }

    /**
     * Computes a 64-bit CRC MSB first, starting from CRC64_SEED with CRC64_POLY and no final XOR,
     * returned as 16 lower-case hex digits; an empty buffer gives the seed, all 'f'. A null buffer
     * throws.
     */
    public static String getCRC64(byte[] _buffer)
    {
    	 long remainder = CRC64_SEED;

    	 int idxStart = 0;
    	 int idxEnd = idxStart + _buffer.length;

    	 for (int idx=idxStart; idx<idxEnd; idx++)
    	 {
    		  byte bInput = _buffer[idx];

    		  for (int bit=0; bit<8; bit++)
    		  {
    		    // Each step compares the next input bit with the register MSB and XORs the
    		    // polynomial in when they differ, the bitwise form of polynomial division.
    		    boolean bInputMSB = (bInput & 0x80) != 0;
    		    bInput <<= 1;

    		    boolean bRemMSB   = (MASK_MSB64 & remainder) != 0;
    		    remainder <<= 1;

    		    if (bInputMSB ^ bRemMSB)
    		    	remainder ^= CRC64_POLY;
    		  }
    	 }

    	 return String.format("%016x", remainder);
    }


    /**
     * nEncoding selects how text becomes bytes: 0 parses hex, 1 uses UTF-8, and any other value
     * uses the platform default charset.
     */
    public static String getCRC64(String strBase, int nEncoding)
    {
    	   byte[] arr;
    	     if (nEncoding == 0)
    	     	arr = hexStringToByteArray(strBase);
    	     else if (nEncoding == 1)
    	     {
    	     	try
    	     	{
    	     		arr = strBase.getBytes("utf-8");
    	     	}
    	     	catch (UnsupportedEncodingException enc)
    	     	{
    	     		arr = strBase.getBytes();
    	     	}
    	     }
    	     else
    	     	arr = strBase.getBytes();

    	     return getCRC64(arr);
    }

    /**
     * Same computation as getCRC64 on a hex string, returning the register as a long for use as a
     * scrambler seed.
     */
    public static long getLongCRC64(String strBase)
    {
       byte[] arr = hexStringToByteArray(strBase);

 	     long remainder = CRC64_SEED;

 	     int idxStart = 0;
 	     int _length  = arr.length ;

 	     int idxEnd = idxStart + _length;

 	     for (int idx=idxStart; idx<idxEnd; idx++)
 	     {
 		  byte bInput = arr[idx];

 		  for (int bit=0; bit<8; bit++)
 		  {
 		    boolean bInputMSB = (bInput & 0x80) != 0;
 		    bInput <<= 1;

 		    boolean bRemMSB   = (MASK_MSB64 & remainder) != 0;
 		    remainder <<= 1;

 		    if (bInputMSB ^ bRemMSB)
 		    	remainder ^= CRC64_POLY;
 		  }
 	     }

 	     return Long.valueOf(remainder);
    }

    /**
     * Parses two hex digits per byte, high nibble first, so "0AFF" gives {0x0A, (byte)0xFF}; upper
     * and lower case are both accepted.
     */
    public static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16)  << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Scrambles the bytes of a hex string in place with a stream seeded by strCRC64 and returns
     * upper-case hex. Because the stream is XORed in, calling it again with the same seed restores
     * the original.
     */
    public static String ScrambleBitwise(String strBody, long strCRC64)
    {
    	byte[] buffer   = hexStringToByteArray(strBody);
    	int    idxStart = 0;
    	int    length   = buffer.length;
    	long   seed     = strCRC64;
    	ScrambleBitwise(buffer, idxStart, length, seed);
    	return getHex(buffer);
    }

    /**
     * Runs the CRC-64 register with no input: at each step it emits the MSB, shifts, and XORs the
     * polynomial in when the MSB was set. Each group of eight emitted bits, MSB first, is XORed
     * into one buffer byte. Every byte advances the register by eight steps, so the stream depends
     * only on the seed and the byte's offset from _idxStart.
     */
    public static void ScrambleBitwise(byte[] _buffer, int _idxStart, int _length, long _seed)
    {
       long remainder = _seed;

       int idxStart = _idxStart;
  	   int idxEnd = idxStart + _length;

  	    for (int idx=idxStart; idx<idxEnd; idx++)
  	    {
  	    	 byte  bOutput = 0;

  		     for (int bit=0; bit<8; bit++)
  		     {
  		         boolean bRemMSB   = (MASK_MSB64 & remainder) != 0;
  		         bOutput  <<= 1;
  		         if (bRemMSB)
  		         {
  		        	   remainder <<= 1;
  		        	   remainder ^= CRC64_POLY;
  		               bOutput  |= 1;
  		         }
  		         else
  		         {
  		           remainder <<= 1;
  		         }
  		    }

  		    _buffer[idx] ^= bOutput;
  	     }
    }

  /**
   * Returns null for null input and two upper-case hex digits per byte; the masks stop sign
   * extension of negative bytes.
   */
  public static String getHex(byte[] raw)
  {
    if (raw == null) return null;
    final StringBuilder hex = new StringBuilder(2 * raw.length);
    for (final byte b : raw)
    {
      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append( HEXES.charAt((b & 0x0F)));
    }
    return hex.toString();
  }


  /**
   * Produces the same stream as ScrambleBitwise for the same seed, one byte per table lookup.
   * Eight steps depend only on the top byte, since lower bits shift up at most seven places and
   * never reach bit 63, and they add the tabulated pattern to the register shifted left by eight.
   * Unlike ScrambleBitwise, the end is clamped to the buffer length.
   */
  public static void scrambleTable64(byte[] _buffer, int _idxStart, int _length, long _seed)
  {
     long remainder = _seed;

 	 int idxStart = _idxStart;
 	 int idxEnd   = Math.min( _buffer.length, idxStart + _length);

     for (int idx=idxStart; idx<idxEnd; idx++)
     {
	    // The mask undoes the sign extension of the arithmetic shift, keeping the index within 0
	    // to 255.
	    int  idxTable     = (int)(remainder >> 56) & 0xFF;
	    byte bOutput      = TableScramblerOutput[idxTable];
	    remainder <<= 8;

	    remainder ^= TableScrambler[idxTable];
        _buffer[idx] ^= bOutput;
      }
  }

  /**
   * Converts degrees to microdegrees, truncating toward zero: 48.1234567 becomes 48123456.
   */
  public static long encodeGeoLoc(double lat, double lon)
  {
      int iLat = (int)(lat*1000000);
      int iLon = (int)(lon*1000000);
      return encodeGeoLoc(iLat, iLon);
  }

  // latitude in the low 32 bits, longitude in the high 32 bits
  public static long encodeGeoLoc(int lat, int lon)
  {
      // Masking to 32 bits stops a negative latitude from sign-extending into the longitude half.
      return (0xFFFFFFFFL & (long)lat) | (((long)lon) << 32);
  }

  public static double decodeLat(long latlon)
  {
      long iLat = latlon;
      // The int cast keeps only the low 32 bits and reads them as signed, restoring negative
      // latitudes.
      return (int)iLat/1000000.0;
  }

  public static double decodeLon(long latlon)
  {
      // An arithmetic shift keeps the longitude's sign, and the int cast drops the copied sign
      // bits.
      long iLon = latlon >> 32;
      return (int)iLon/1000000.0;
  }

  /**
   * Caches the result for the process; null means not checked yet.
   */
  private static Boolean __hasDebugSignature = null;

  /**
   * Reports whether any signing certificate of the app has a hashCode equal to a fixed constant,
   * logging each one. The first call with a non-null context fixes the answer, and later contexts
   * are ignored. A null context returns false without caching, so a later call can still check.
   */
  public static boolean hasDebugSignature(Context _context)
  {
	  if (__hasDebugSignature == null)
	  {
		  if (_context == null) return false;
			try
			{
				// The cache is set to false before the lookup, so an exception during it also
				// leaves false cached while the call returns false.
				__hasDebugSignature = false;
				PackageInfo pi = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
				Signature[] sigs = pi.signatures;
				if(sigs != null)
				{
					for (int i=0; i<sigs.length; i++)
					{
                        LOG.ii( TAG, "App signature: " + sigs[i].hashCode() + ", " + sigs[i].toString() );
						if(1835548701 == sigs[i].hashCode())
						{
						    LOG.ii( TAG, "Found debug signature." );
							__hasDebugSignature = true;
							break;
						}
					}
				}
			}
			catch(Exception ex)
			{
				return false;
			}
	  }
      return (__hasDebugSignature != null) ? __hasDebugSignature : false;
  }
}
