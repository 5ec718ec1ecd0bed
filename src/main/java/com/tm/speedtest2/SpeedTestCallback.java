package com.tm.speedtest2;

import android.os.Bundle;

/**
 * Receives every message of a SpeedTestController: its code, the progress (0-100) and the
 * measured values (INSTANT_MEASURE, AVERAGE_MEASURE, CANCEL_REASON).
 */
public interface SpeedTestCallback {

    void onUpdate(int what, int progress, Bundle bundle);
}
