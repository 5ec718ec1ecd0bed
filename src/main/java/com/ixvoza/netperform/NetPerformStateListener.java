package com.ixvoza.netperform;

/**
 * Told when a change of the personalization takes effect.
 */
public interface NetPerformStateListener {

    void onPersonalizedStarted();

    void onPersonalizedStopped();

    void onPersonalizationUpdated();
}
