package com.tm.fragments;

/**
 * Told by the hosting pager when its page is shown or hidden.
 */
public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}
