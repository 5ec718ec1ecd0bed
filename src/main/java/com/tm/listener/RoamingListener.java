package com.tm.listener;

import com.tm.roaming.RoamingDetector.RoamingState;

/**
 * Called only when the roaming state differs from the last one seen.
 */
public interface RoamingListener {

    /**
     * Roaming state changed
     *
     * @param roamingState current {@link RoamingState}
     */
    void onRoamingChanged(RoamingState roamingState);

}
