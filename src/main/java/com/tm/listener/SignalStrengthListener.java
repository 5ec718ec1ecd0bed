package com.tm.listener;

import com.tm.signal.SignalInfo;

/**
 * Package-internal callback carrying a converted SignalInfo.
 */
interface SignalStrengthListener {
    void onSignalStrengthChanged2(SignalInfo signalInfo);
}
