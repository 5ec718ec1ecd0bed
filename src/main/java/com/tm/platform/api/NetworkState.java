package com.tm.platform.api;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import java.util.List;

/**
 * Queries on the telephony service of one subscription.
 */
public interface NetworkState {

    void listen(PhoneStateListener listener, int events);

    List<CellInfo> getCellInfos();

    List<CellInfo> getAllCellInfo();

    CellLocation getCellLocation();

    NetworkState getCellLocator();

    /**
     * True while the data connection is suspended.
     */
    boolean isSuspended();

    /**
     * True while a data connection is up.
     */
    boolean isActive();

    int getNetworkType();

    int getDataNetworkType();

    int getNetworkTypeId();

    int getSimState();

    int getCallCount();

    String getDeviceId(int slot);

    String getSimSerialNumber(int subscriptionId);

    String getSubscriberId();

    int getSubscriptionId();

    String getSessionId();

    String getNetworkOperator();

    String getOperatorCode();

    String getFallbackOperatorCode();

    String getNetworkOperatorName();

    String getSimOperatorName();

    String getCountryCode();

    String getNetworkId();

    /**
     * Null when the telephony service is unavailable.
     */
    Boolean isRoaming();

    void dial(String number);

    void hangUp();

    NetworkState forSubscription(int subscriptionId);
}
