package com.tm.platform.api;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Queries on the subscription service.
 */
public interface NetworkInfoAccess {

    void addSubscriptionListener(SubscriptionManager.OnSubscriptionsChangedListener listener);

    void removeSubscriptionListener(SubscriptionManager.OnSubscriptionsChangedListener listener);

    String getSimState();

    int getSubscriptionCount();

    int getVoiceSubscriptionId();

    int getSmsSubscriptionId();

    int getDataSubscriptionId();

    List<SubscriptionInfo> getSubscriptionInfoList();

    /**
     * Text for a TelephonyManager.SIM_STATE_* value, "unknown" for any value not listed.
     */
    static String simStateName(int simState) {
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return "absent";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return "pin_required";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return "puk_required";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return "network_locked";
            case TelephonyManager.SIM_STATE_READY:
                return "ready";
            case TelephonyManager.SIM_STATE_NOT_READY:
                return "not_ready";
            case TelephonyManager.SIM_STATE_PERM_DISABLED:
                return "perm_disabled";
            case TelephonyManager.SIM_STATE_CARD_IO_ERROR:
                return "card_io_error";
            case TelephonyManager.SIM_STATE_CARD_RESTRICTED:
                return "card_restricted";
            default:
                return "unknown";
        }
    }
}
