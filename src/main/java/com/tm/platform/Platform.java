package com.tm.platform;

import com.tm.tools.Clock;

/**
 * The middle generation's access to the platform's services.
 */
public class Platform {

    private static final Clock clock = new Clock();

    public static Clock getClock() {
        return clock;
    }
}
