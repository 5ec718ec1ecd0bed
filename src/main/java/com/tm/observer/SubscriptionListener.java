package com.tm.observer;

/**
 * Told when the subscriptions change.
 */
public interface SubscriptionListener {
	void onSubscriptionsChanged();
}
