package com.tm.listener;

/**
 * Signal with no payload, telling subscribers that background data restriction changed.
 */
public interface BackgroundRestrictionListener {
    void onBackgroundRestrictionChanged();
}
