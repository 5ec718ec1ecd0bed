/*
 * Reads counts from the Android SMS content provider for a window with date >= start and date <
 * end. countSegments backs the sent and received counts and returns -1 without SMS permission.
 * getErrorCounts returns error codes with their message counts; it returns an empty array without
 * permission or when the provider lacks the needed columns. Exceptions go to
 * CoreMediator.reportException, and the result reached so far is returned.
 */
package com.tm.monitoring.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.tm.monitoring.CoreMediator;

public class SmsDatabase {

    private static final Uri smsUri = Uri.parse("content://sms");

    /**
     * Process-wide cache of whether the provider exposes type, date and error_code; it stays null
     * until getErrorCounts first probes the schema.
     */
    private static Boolean typeColumnsAvailable = null;

    // Counts messages of the given type, adding one for every further 160 characters of body
    private static int countSegments(long start, long end, int type) {

        if (!CoreMediator.getPermissionChecker().isSmsGranted())
            return -1;

        int result = 0;

        try {
            ContentResolver resolver = CoreMediator.getContext().getContentResolver();
            String where = "type = " + type + " AND date >= " + start + " AND date < " + end;
            Cursor cursor = resolver.query(smsUri, new String[]{"ifnull(length(body), 0)"}, where, null, null);
            // A null cursor yields 0 here, not -1.
            if (cursor == null) {
                return 0;
            }
            // Every row counts once, and the loop adds the extra segments. A 400-character body
            // gives 400-160=240, 240/160=1, and the remainder 80 adds 1, so 3 in all. A null body
            // reads as length 0 and counts as 1.
            result = cursor.getCount();
            if (result > 0 && cursor.moveToFirst()) {
                do {
                    int length = cursor.getInt(0) - 160;
                    if (length > 0) {
                        result += (length / 160);
                        if ((length % 160) > 0) {
                            result++;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return result;
    }

    static int countSentSegments(long start, long end) {
        return countSegments(start, end, 2);
    }

    static int countReceivedSegments(long start, long end) {
        return countSegments(start, end, 1);
    }

    static int[] getErrorCounts(long start, long end) {

        if (!CoreMediator.getPermissionChecker().isSmsGranted())
            return new int[0];

        int[] result = new int[0];
        try {
            ContentResolver resolver = CoreMediator.getContext().getContentResolver();
            String[] columns = new String[]{"error_code", "COUNT(*)"};
            // The selection closes and reopens parentheses to append a GROUP BY clause
            String where = "type = " + 5 + ") AND (date >= " + start + " AND date < " + end + ") GROUP BY (error_code";
            if (typeColumnsAvailable == null) {
                // The schema is probed once by querying all columns; a null cursor marks the
                // columns unavailable and returns the empty array at once.
                Cursor schemaCursor = resolver.query(smsUri, null, null, null, null);
                if (schemaCursor != null) {
                    String[] names = schemaCursor.getColumnNames();
                    schemaCursor.close();
                    if (names != null) {
                        int foundCnt = 0;
                        for (String name : names) {
                            if (name != null && (name.equals("type") || name.equals("date") || name.equals("error_code")))
                                foundCnt++;
                        }
                        // The three required names must be seen at least three times in total for
                        // the grouped query to run.
                        if (foundCnt >= 3)
                            typeColumnsAvailable = true;
                        else
                            typeColumnsAvailable = false;
                    } else {
                        typeColumnsAvailable = false;
                    }
                } else {
                    typeColumnsAvailable = false;
                    return result;
                }
            }
            Cursor cursor = typeColumnsAvailable ? resolver.query(smsUri, columns, where, null, null) : null;
            if (cursor == null) {
                return result;
            }
            int len = cursor.getCount();
            if (len > 0 && cursor.moveToFirst()) {
                // Rows are flattened into pairs, column 0 error_code then column 1 count, so two
                // groups give code, count, code, count in an array of length 4.
                result = new int[len * 2];
                int offset = 0;
                do {
                    result[offset] = cursor.getInt(0);
                    result[offset + 1] = cursor.getInt(1);
                    offset += 2;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            CoreMediator.reportException(e);
        }
        return result;
    }
}
