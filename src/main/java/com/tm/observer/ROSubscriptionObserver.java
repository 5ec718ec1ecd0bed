/*
 * Tells SubscriptionListeners when the device's subscriptions change and, while anyone listens,
 * asks Monitor to update subscriptions every five minutes. On SDK levels from LOLLIPOP_MR1 the
 * constructor starts a dedicated HandlerThread, whose handler delivers the poll message to
 * handleMessage, and creates the platform callback that forwards changes to
 * notifySubscriptionsChanged. startPolling, run for the first listener, registers that callback
 * with the SubscriptionInfoProvider and queues the first poll. onStart, run when the last listener
 * leaves, removes the callback and any pending poll. On older SDKs the handler and callback stay
 * null and nothing is registered.
 */
package com.tm.observer;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.VisibleForTesting;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;

import com.tm.device.DeviceInfo;
import com.tm.monitoring.Monitor;
import com.tm.system.ManagerProvider;
import com.tm.system.manager.SubscriptionInfoProvider;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ROSubscriptionObserver extends ROObservable implements Handler.Callback {

    /**
     * Created once in the constructor, so registration and removal use the same instance; stays
     * null below LOLLIPOP_MR1.
     */
    SubscriptionManager.OnSubscriptionsChangedListener subscriptionsChangedListener;
    private final int pollMessageId = 1;
    /**
     * Null on older SDKs or when the thread yields no looper; every use checks for null except
     * handleMessage, which runs for messages this handler delivers.
     */
    private       Handler                              handler;
    private List<SubscriptionListener> subscriptionListeners = new ArrayList<>();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    ROSubscriptionObserver() {
        handler = null;
        tag += this.getClass().getName();

        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            HandlerThread handlerThread = new HandlerThread("HandlerThread_ROSubscriptionObserver");
            handlerThread.start();
            final Looper looper = handlerThread.getLooper();
            if (looper != null) {
                handler = new Handler(looper, this);
            }

            subscriptionsChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                @Override
                public void onSubscriptionsChanged() {
                    notifySubscriptionsChanged();
                }
            };
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
            case pollMessageId:
                synchronized (this) {
                    // Rescheduling comes before the update, so a failing update does not end the
                    // cycle; the hasMessages check keeps a single pending poll when startPolling
                    // has already queued one. A poll at minute 0 with one listener queues the next
                    // for minute 5 (300000 ms).
                    if (listenerCount() > 0 && !handler.hasMessages(pollMessageId)) {
                        handler.sendEmptyMessageDelayed(pollMessageId, 5 * 60 * 1000L);
                    }
                }
                Monitor.getInstance().updateSubscriptions();
            // The poll case falls into default, so every message, handled or not, returns false.
            default:
                return false;
            }
        } catch (Exception e) {
            Monitor.handleException(e);
        }
        return false;
    }

    public void addListener(SubscriptionListener listener) {
        synchronized (this) {
            if (this.subscriptionListeners != null) {
                if (listenerCount() == 0) {
                    Logger.debug(tag, "Register ROSignalStrengthChangedListener");
                    // startPolling does not read its events argument, so LISTEN_NONE only fills
                    // the parameter.
                    startPolling(PhoneStateListener.LISTEN_NONE);
                }
                if (!this.subscriptionListeners.contains(listener)) {
                    this.subscriptionListeners.add(listener);
                }
            }
        }
    }

    public void removeListener(SubscriptionListener listener) {
        synchronized (this) {
            if (this.subscriptionListeners != null) {
                this.subscriptionListeners.remove(listener);
                if (listenerCount() == 0) {
                    Logger.debug(tag, "Unregister ROSignalStrengthChangedListener");
                    // onStart does the teardown here: it unregisters the subscriptions callback
                    // and drops the queued poll, which ends the five-minute cycle.
                    onStart();
                }
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void startPolling(Integer events) {
        // Greater than LOLLIPOP is the same level test as at least LOLLIPOP_MR1, matching the
        // constructor.
        if (DeviceInfo.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
            SubscriptionInfoProvider subscriptionInfo = ManagerProvider.getSubscriptionInfoProvider();
            if (subscriptionInfo != null) {
                subscriptionInfo.addOnSubscriptionsChangedListener(subscriptionsChangedListener);
            }
            if (handler != null) {
                handler.sendEmptyMessageDelayed(pollMessageId, 5 * 60 * 1000L);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onStart() {
        if (DeviceInfo.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
            SubscriptionInfoProvider subscriptionInfo = ManagerProvider.getSubscriptionInfoProvider();
            if (subscriptionInfo != null) {
                subscriptionInfo.removeOnSubscriptionsChangedListener(subscriptionsChangedListener);
            }
        }
        // Runs outside the SDK check, but the handler is null on older SDKs anyway.
        if (handler != null) {
            handler.removeMessages(pollMessageId);
        }
    }

    @VisibleForTesting
    protected void notifySubscriptionsChanged() {
        SubscriptionListener[] l = getListeners();
        if (l != null) {
            for (final SubscriptionListener x : l) {
                x.onSubscriptionsChanged();
            }
        }
    }

    SubscriptionListener[] getListeners() {
        synchronized (this) {
            SubscriptionListener[] result = new SubscriptionListener[subscriptionListeners.size()];
            subscriptionListeners.toArray(result);
            return result;
        }
    }

    @Override
    int listenerCount() {
        return subscriptionListeners.size();
    }

}
