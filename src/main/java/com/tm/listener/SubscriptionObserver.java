/*
 * Watches SIM subscription changes on API 22 and later. While listening, it also asks CoreMediator
 * to restart its scanner every five minutes. The constructor creates a dedicated HandlerThread and
 * the platform subscription callback. startListening registers that callback through
 * NetworkInfoAccess and schedules the first restart. handleMessage performs each restart and
 * schedules the next, and stopListening removes both. Below API 22, the constructor returns early
 * and creates neither.
 */
package com.tm.listener;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.VisibleForTesting;
import android.telephony.SubscriptionManager;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkInfoAccess;
import com.tm.util.Logger;

public class SubscriptionObserver extends Observable<SubscriptionListener> implements Handler.Callback {

    /**
     * Single message code used for the periodic scanner restart.
     */
    private final int messageWhat = 1;
    private Handler handler;
    private SubscriptionManager.OnSubscriptionsChangedListener subscriptionListener;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    SubscriptionObserver() {
        // Stays null below API 22 or when no Looper is available; every use checks it.
        handler = null;
        if (ServiceLocator.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        // Own thread, so the periodic restart runs off the constructing thread's Looper.
        HandlerThread handlerThread = new HandlerThread("HandlerThread_ROSubscriptionObserver");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();

        // getLooper returns null if the thread is not alive. The handler then stays null and
        // restarts are skipped.
        if (looper != null) {
            handler = new Handler(looper, this);
        }

        // Platform callback is forwarded straight to this observer's listeners.
        subscriptionListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
            @Override
            public void onSubscriptionsChanged() {
                notifySubscriptionsChanged();
            }
        };
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            if (msg.what == messageWhat) {
                CoreMediator.getInstance().restartScanner();
                // 300000 ms is five minutes. Each run schedules the next, so the cycle continues
                // until removeMessages clears it.
                handler.sendEmptyMessageDelayed(messageWhat, 300000L);
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
        // Returning false lets the Handler's own handleMessage also run; a plain Handler leaves
        // that empty.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void registerSubscriptionListener() {
        // Greater than LOLLIPOP is the same as at least LOLLIPOP_MR1, matching the constructor's
        // guard.
        if (ServiceLocator.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfoAccess networkInfo = ServiceLocator.getNetworkInfo();
            if (networkInfo != null) {
                networkInfo.addSubscriptionListener(subscriptionListener);
            }
            if (handler != null) {
                handler.sendEmptyMessageDelayed(messageWhat, 300000L);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void unregisterSubscriptionListener() {
        if (ServiceLocator.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfoAccess networkInfo = ServiceLocator.getNetworkInfo();
            if (networkInfo != null) {
                networkInfo.removeSubscriptionListener(subscriptionListener);
            }
        }
        // The pending restart is removed at any API level; below API 22 the handler is null
        // anyway.
        if (handler != null) {
            handler.removeMessages(messageWhat);
        }
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register ROSignalStrengthChangedListener");
        registerSubscriptionListener();
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister ROSignalStrengthChangedListener");
        unregisterSubscriptionListener();
    }

    @VisibleForTesting
    protected void notifySubscriptionsChanged() {
        for (SubscriptionListener subscriptionListener : getListeners()) {
            subscriptionListener.onSubscriptionsChanged();
        }
    }
}
