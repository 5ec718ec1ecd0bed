/*
 * Callback taking one extended flag; CoverageFragment's implementation does nothing.
 */
package com.tm.fragments;

public interface ModeChangeListener {
    void onModeChanged(boolean extended);
}
