package com.tm.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tm.platform.api.NetworkState;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the TelephonyManager lazily, for the default subscription or, when made through
 * forSubscription, for one subscription. Queries the system refuses for lack of a permission
 * answer null or an empty result.
 */
@SuppressLint("MissingPermission")
public class SubscriptionManagerWrapper implements NetworkState {

    private Context context;
    private TelephonyManager telephonyManager;
    private final int subscriptionId;

    SubscriptionManagerWrapper(Context context) {
        this(context, -1);
    }

    private SubscriptionManagerWrapper(Context context, int subscriptionId) {
        this.context = context;
        this.subscriptionId = subscriptionId;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && subscriptionId >= 0
                    && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N) {
                telephonyManager = telephonyManager.createForSubscriptionId(subscriptionId);
            }
        }

        return telephonyManager;
    }

    @Override
    public NetworkState forSubscription(int subscriptionId) {
        // Without per-subscription managers, or for no subscription, the default one answers.
        if (subscriptionId < 0 || ServiceLocator.getSdkVersion() < Build.VERSION_CODES.N) {
            return this;
        }

        return new SubscriptionManagerWrapper(context, subscriptionId);
    }

    @Override
    public void listen(PhoneStateListener listener, int events) {
        if (getTelephonyManager() != null) {
            telephonyManager.listen(listener, events);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public List<CellInfo> getCellInfos() {
        if (getTelephonyManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return telephonyManager.getAllCellInfo();
            } catch (SecurityException e) {
                // no location permission
            }
        }

        return new ArrayList<>();
    }

    @Override
    public List<CellInfo> getAllCellInfo() {
        return getCellInfos();
    }

    @Override
    public CellLocation getCellLocation() {
        if (getTelephonyManager() != null) {
            try {
                return telephonyManager.getCellLocation();
            } catch (SecurityException e) {
                // no location permission
            }
        }

        return null;
    }

    @Override
    public NetworkState getCellLocator() {
        return this;
    }

    @Override
    public boolean isSuspended() {
        return getTelephonyManager() != null
                && telephonyManager.getDataState() == TelephonyManager.DATA_SUSPENDED;
    }

    @Override
    public boolean isActive() {
        return getTelephonyManager() != null
                && telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
    }

    @Override
    public int getNetworkType() {
        if (getTelephonyManager() != null) {
            try {
                return telephonyManager.getNetworkType();
            } catch (SecurityException e) {
                // no phone state permission
            }
        }

        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public int getDataNetworkType() {
        if (getTelephonyManager() != null && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N) {
            try {
                return telephonyManager.getDataNetworkType();
            } catch (SecurityException e) {
                // no phone state permission
            }
        }

        return getNetworkType();
    }

    @Override
    public int getNetworkTypeId() {
        return getNetworkType();
    }

    @Override
    public int getSimState() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getSimState();
        }

        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    @Override
    public int getCallCount() {
        if (getTelephonyManager() != null) {
            try {
                return telephonyManager.getCallState();
            } catch (SecurityException e) {
                // no phone state permission
            }
        }

        return TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public String getDeviceId(int slot) {
        if (getTelephonyManager() != null) {
            try {
                if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.M) {
                    return telephonyManager.getDeviceId(slot);
                }
                return telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                // no privileged phone state permission
            }
        }

        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public String getSimSerialNumber(int subscriptionId) {
        if (getTelephonyManager() != null) {
            try {
                TelephonyManager manager = telephonyManager;
                if (subscriptionId >= 0 && ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N) {
                    manager = telephonyManager.createForSubscriptionId(subscriptionId);
                }
                return manager.getSimSerialNumber();
            } catch (SecurityException e) {
                // no privileged phone state permission
            }
        }

        return null;
    }

    @Override
    public String getSubscriberId() {
        if (getTelephonyManager() != null) {
            try {
                return telephonyManager.getSubscriberId();
            } catch (SecurityException e) {
                // no privileged phone state permission
            }
        }

        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public int getSubscriptionId() {
        if (subscriptionId >= 0) {
            return subscriptionId;
        }

        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultSubscriptionId();
        }

        return -1;
    }

    /**
     * The subscriber id (IMSI) of this subscription.
     */
    @Override
    public String getSessionId() {
        return getSubscriberId();
    }

    @Override
    public String getNetworkOperator() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getNetworkOperator();
        }

        return null;
    }

    @Override
    public String getOperatorCode() {
        return getNetworkOperator();
    }

    @Override
    public String getFallbackOperatorCode() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getSimOperator();
        }

        return null;
    }

    @Override
    public String getNetworkOperatorName() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getNetworkOperatorName();
        }

        return null;
    }

    @Override
    public String getSimOperatorName() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getSimOperatorName();
        }

        return null;
    }

    @Override
    public String getCountryCode() {
        if (getTelephonyManager() != null) {
            return telephonyManager.getNetworkCountryIso();
        }

        return null;
    }

    @Override
    public String getNetworkId() {
        return getNetworkOperator();
    }

    @Override
    public Boolean isRoaming() {
        if (getTelephonyManager() != null) {
            return telephonyManager.isNetworkRoaming();
        }

        return null;
    }

    /**
     * Uses the hidden TelephonyManager.dial.
     */
    @Override
    public void dial(String number) {
        if (getTelephonyManager() == null) {
            return;
        }

        try {
            telephonyManager.getClass().getMethod("dial", String.class)
                    .invoke(telephonyManager, number);
        } catch (Exception e) {
            // not callable on this device
        }
    }

    /**
     * Uses TelecomManager.endCall from API 28 on, the hidden TelephonyManager.endCall before.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.P)
    public void hangUp() {
        try {
            if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.P) {
                TelecomManager telecom = (TelecomManager) context
                        .getSystemService(Context.TELECOM_SERVICE);
                if (telecom != null) {
                    telecom.endCall();
                }
            } else if (getTelephonyManager() != null) {
                telephonyManager.getClass().getMethod("endCall").invoke(telephonyManager);
            }
        } catch (Exception e) {
            // not callable on this device
        }
    }
}
