package com.tm.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tm.platform.api.NetworkInfoAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the SubscriptionManager lazily; it exists from API 22 on. Below that, or when the
 * service is unavailable, calls do nothing and return -1, zero or an empty result.
 */
@SuppressLint("MissingPermission")
@TargetApi(Build.VERSION_CODES.N)
public class ConnectivityManagerWrapper implements NetworkInfoAccess {

    private Context context;
    private SubscriptionManager subscriptionManager;

    ConnectivityManagerWrapper(Context context) {
        this.context = context;
    }

    private SubscriptionManager getSubscriptionManager() {
        if (subscriptionManager == null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subscriptionManager = (SubscriptionManager) context
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        }

        return subscriptionManager;
    }

    @Override
    public void addSubscriptionListener(SubscriptionManager.OnSubscriptionsChangedListener listener) {
        if (getSubscriptionManager() != null) {
            subscriptionManager.addOnSubscriptionsChangedListener(listener);
        }
    }

    @Override
    public void removeSubscriptionListener(SubscriptionManager.OnSubscriptionsChangedListener listener) {
        if (getSubscriptionManager() != null) {
            subscriptionManager.removeOnSubscriptionsChangedListener(listener);
        }
    }

    @Override
    public String getSimState() {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return NetworkInfoAccess.simStateName(TelephonyManager.SIM_STATE_UNKNOWN);
        }

        return NetworkInfoAccess.simStateName(telephonyManager.getSimState());
    }

    @Override
    public int getSubscriptionCount() {
        if (getSubscriptionManager() != null) {
            try {
                return subscriptionManager.getActiveSubscriptionInfoCount();
            } catch (SecurityException e) {
                // no phone state permission
            }
        }

        return 0;
    }

    @Override
    public int getVoiceSubscriptionId() {
        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultVoiceSubscriptionId();
        }

        return -1;
    }

    @Override
    public int getSmsSubscriptionId() {
        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return SubscriptionManager.getDefaultSmsSubscriptionId();
        }

        return -1;
    }

    @Override
    public int getDataSubscriptionId() {
        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultDataSubscriptionId();
        }

        return -1;
    }

    @Override
    public List<SubscriptionInfo> getSubscriptionInfoList() {
        if (getSubscriptionManager() != null) {
            try {
                return subscriptionManager.getActiveSubscriptionInfoList();
            } catch (SecurityException e) {
                // no phone state permission
            }
        }

        return new ArrayList<>();
    }
}
