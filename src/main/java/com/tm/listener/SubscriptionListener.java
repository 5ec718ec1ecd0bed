/*
 * Signal with no payload, telling subscribers that SIM subscriptions changed.
 */
package com.tm.listener;

public interface SubscriptionListener {
    void onSubscriptionsChanged();
}
