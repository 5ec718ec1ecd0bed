package com.tm.activities;

/**
 * The newer generation's screens tell which section of the app they belong to.
 */
public interface ScreenTypeProvider {

    ScreenType screenType();

    enum ScreenType {
        QUALITY
    }
}
