package com.tm.util;

import android.util.Log;

import java.util.List;

/**
 * Static logging facade. Every call takes the tag first and is forwarded to
 * android.util.Log at the matching level.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, Throwable e) {
        Log.d(tag, String.valueOf(e), e);
    }

    public static void debug(Class<?> cls, String msg) {
        debug(cls.getSimpleName(), msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, Throwable e, String msg) {
        Log.d(tag, String.valueOf(msg), e);
    }

    /**
     * Writes a table: the header line (comma separated column names), then one line per row.
     */
    public static void log(String tag, String header, List<String[]> rows) {
        Log.d(tag, String.valueOf(header));
        if (rows == null) {
            return;
        }
        for (String[] row : rows) {
            if (row != null) {
                Log.d(tag, join(row));
            }
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void logWarning(String tag, Throwable e) {
        Log.w(tag, e);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void error(String tag, Throwable e, String msg) {
        Log.e(tag, String.valueOf(msg), e);
    }

    /**
     * @param withStackTrace false logs only the message and the exception text
     */
    public static void error(String tag, Throwable e, String msg, boolean withStackTrace) {
        if (withStackTrace) {
            Log.e(tag, String.valueOf(msg), e);
        } else {
            Log.e(tag, msg + " " + e);
        }
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void logError(String tag, Throwable e) {
        error(tag, e);
    }

    public static void logError(String tag, Throwable e, String msg) {
        error(tag, e, msg);
    }

    public static void logException(String tag, Throwable e) {
        error(tag, e);
    }

    public static void logException(String tag, Throwable e, String msg) {
        error(tag, e, msg);
    }

    public static void traceException(String tag, Throwable e, String msg) {
        Log.v(tag, String.valueOf(msg), e);
    }

    /**
     * Log output is not buffered, so there is nothing to write out.
     */
    public static void flush(String tag) {
    }

    private static String join(String[] row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(row[i]);
        }
        return sb.toString();
    }
}
