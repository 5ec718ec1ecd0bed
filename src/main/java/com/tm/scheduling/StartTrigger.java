package com.tm.scheduling;

/**
 * When a test plan starts: after {@link #delay} milliseconds, that is at once.
 */
public class StartTrigger {

    public final long delay = 0L;
}
