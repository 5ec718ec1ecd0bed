/*
 * Counts SMS messages in the device's SMS content provider by type within a half-open time window,
 * and groups failed messages by error code. getNumOfSMS does the counting for the three public
 * wrappers. getSentFailures runs its own grouped query. Both report exceptions to
 * TMCoreMediator.onException and return whatever they had built when the exception happened.
 */
package com.tm.monitoring;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class TMSmsReader
{
    /**
     * The SMS content provider; both queries filter its type and date columns.
     */
    private static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    /**
     * Type column values used in the queries: inbox 1, sent 2, failed 5.
     */
    private static final int MESSAGE_TYPE_INBOX = 1;
    private static final int MESSAGE_TYPE_SENT = 2;
    private static final int MESSAGE_TYPE_FAILED = 5;

    // -----
    private static int getNumOfSMS(long fromTs, long toTs, int SMS_TYPE)
    {
        // Starts at one per matching row, then adds one for each further 160-character block of
        // the body. A 400-character body gives delta 240, then 240 / 160 = 1 plus one for the
        // remainder of 80, so it counts as 3.
        int ret = 0;
        try
        {
            final Context appContext = TMCoreMediator.getAppContext();
            //
            final ContentResolver rs = appContext.getContentResolver();
            // The window includes fromTs and excludes toTs, so adjacent windows never count a
            // message twice.
            final String where = "type = " + SMS_TYPE + " AND date >= " + fromTs + " AND date < " + toTs;
            //
            final Cursor cursor = rs.query(SMS_CONTENT_URI, new String[]{"ifnull(length(body), 0)"}, where, null, null);
            ret = cursor.getCount();
            if (ret > 0)
            {
                if (cursor.moveToFirst())
                {
                    // count every additional 160-character part of a message
                    do
                    {
                        // A body of exactly 160 characters gives delta 0 and adds nothing; 161
                        // gives delta 1, which adds one for a total of 2.
                        final int delta = cursor.getInt(0) - 160;
                        if (delta > 0)
                        {
                            ret = ret + delta / 160;
                            if (delta % 160 > 0)
                            {
                                ret++;
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
            //
            cursor.close();
        }
        catch (Exception e)
        {
            // An exception during the loop returns the partial count; one before getCount returns
            // 0.
            TMCoreMediator.onException(e);
        }
        return (ret);
    }

    // -----
    public static int getNumOfSent(long fromTs, long toTs)
    {
        // Each wrapper passes one type value to getNumOfSMS with the same half-open window.
        return (getNumOfSMS(fromTs, toTs, MESSAGE_TYPE_SENT));
    }

    // -----
    public static int getNumOfReceived(long fromTs, long toTs)
    {
        return (getNumOfSMS(fromTs, toTs, MESSAGE_TYPE_INBOX));
    }

    // -----
    public static int getNumOfSentFailed(long fromTs, long toTs)
    {
        return (getNumOfSMS(fromTs, toTs, MESSAGE_TYPE_FAILED));
    }

    // -----
    public static int[] getSentFailures(long fromTs, long toTs)
    {
        // Returns a flat array of (error code, count) pairs, or an empty array when nothing
        // matched or the query failed early.
        int[] ret = new int[0];
        try
        {
            final Context appContext = TMCoreMediator.getAppContext();
            //
            final ContentResolver rs = appContext.getContentResolver();
            // The parentheses are left open at both ends. Once wrapped in a pair, the selection
            // reads (type = 5) AND (date >= from AND date < to) GROUP BY (error_code), which gives
            // one row per error code.
            final String where = "type = " + MESSAGE_TYPE_FAILED + ") AND (date >= " + fromTs + " AND date < " + toTs + ") GROUP BY (error_code";
            //
            final Cursor cursor = rs.query(SMS_CONTENT_URI, new String[]{"error_code", "COUNT(*)"}, where, null, null);
            final int numOf = cursor.getCount();
            if (numOf > 0)
            {
                if (cursor.moveToFirst())
                {
                    // pairs of (error code, count)
                    ret = new int[numOf * 2];
                    int record = 0;
                    do
                    {
                        ret[record + 0] = cursor.getInt(0);
                        ret[record + 1] = cursor.getInt(1);
                        record += 2;
                    }
                    while (cursor.moveToNext());
                }
            }
            //
            cursor.close();
        }
        catch (Exception e)
        {
            // If an exception happens after allocation, the unfilled pairs stay 0.
            TMCoreMediator.onException(e);
        }
        return (ret);
    }
    // -----
}
