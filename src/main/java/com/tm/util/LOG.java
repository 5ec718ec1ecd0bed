package com.tm.util;

import com.tm.monitoring.TMCoreMediator;

/**
 * Logging facade of the oldest generation: its short names, forwarded to {@link Logger}.
 */
public final class LOG {

    private LOG() {
    }

    public static void vv(String tag, String msg) {
        Logger.verbose(tag, msg);
    }

    public static void dd(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void ii(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void ww(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    public static void ee(String tag, String msg) {
        Logger.error(tag, msg);
    }

    public static void logGlobal(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void stackTrace(String tag, Throwable e) {
        Logger.error(tag, e);
    }

    public static void stackTrace(String tag, Throwable e, String msg) {
        Logger.error(tag, e, msg);
    }

    /** Logs like stackTrace(tag, e, msg); report also hands the exception to the core's report. */
    public static void stackTrace(String tag, Exception e, String msg, boolean report) {
        Logger.error(tag, e, msg);
        if (report) {
            TMCoreMediator.onException(e);
        }
    }
}
