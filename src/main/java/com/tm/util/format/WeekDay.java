package com.tm.util.format;

/**
 * The days of the week, as the day picker shows them.
 */
public enum WeekDay {
    Sun, Mon, Tue, Wed, Thu, Fri, Sat;

    /**
     * All days, so that all()[i] has ordinal i.
     */
    public static WeekDay[] all() {
        return values();
    }
}
