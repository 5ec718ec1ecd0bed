package com.tm.system.manager;

import android.telephony.SubscriptionManager;

/**
 * The system manager calls that the middle generation's observers make.
 */
public interface SubscriptionInfoProvider {
	void addOnSubscriptionsChangedListener(SubscriptionManager.OnSubscriptionsChangedListener listener);

	void removeOnSubscriptionsChangedListener(SubscriptionManager.OnSubscriptionsChangedListener listener);
}
