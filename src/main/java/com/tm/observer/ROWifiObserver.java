/*
 * Turns four Wi-Fi system broadcasts into WifiListener callbacks: scan results available, network
 * state change, RSSI change and Wi-Fi enabled-state change. The receiver is registered for exactly
 * these actions when the first listener arrives and unregistered when the last one leaves, through
 * ROObservable's registerFilter and unregister. Scan results are not read from the intent but
 * fetched from the WifiScanProvider obtained at construction; the other three events take their
 * value from the intent extras.
 */
package com.tm.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.tm.monitoring.Monitor;
import com.tm.system.ManagerProvider;
import com.tm.system.manager.WifiScanProvider;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ROWifiObserver extends ROObservable {

    /**
     * Fetched once when the object is created; if it is null, scan-result broadcasts are ignored
     * for the life of this observer.
     */
    private WifiScanProvider scanProvider = ManagerProvider.getWifiScanProvider();
    private List<WifiListener> listeners = new ArrayList<>();
    private Context context;

    ROWifiObserver(Context _ctx) {
        context = _ctx;
        tag += this.getClass().getName();
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // Any exception, including one thrown by a listener, goes to Monitor.handleException and
        // ends handling of this broadcast.
        try {
            Bundle extras = i.getExtras();
            if (listeners != null) {
                String action = i.getAction();

                if (TextUtils.isEmpty(action)) {
                    return; // Early exit for an empty action.
                }

                switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    if (scanProvider != null) {
                        notifyScanResults(scanProvider.getScanResults());
                    }
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    if (extras != null) {
                        // A missing network-info extra is passed on as null rather than skipped.
                        notifyNetworkState((NetworkInfo) extras.get(
                            WifiManager.EXTRA_NETWORK_INFO));
                    }
                    break;
                case WifiManager.RSSI_CHANGED_ACTION:
                    if (extras != null) {
                        // A missing RSSI or Wi-Fi state extra casts to a null Integer, and
                        // unboxing it into the int parameter throws; the catch above sends that to
                        // Monitor.handleException, and no listener is called.
                        notifyRssiChanged(
                            (Integer) extras.get(WifiManager.EXTRA_NEW_RSSI));
                    }
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    if (extras != null) {
                        notifyWifiState(
                            (Integer) extras.get(WifiManager.EXTRA_WIFI_STATE));
                    }
                    break;
                default:
                    return;
                }
            }
        } catch (Exception e) {
            Monitor.handleException(e);
        }
    }

    public void addListener(final WifiListener listener) {
        synchronized (this) {
            // Only the first listener triggers registration, counted before it is added; a
            // listener already present is ignored.
            if (listenerCount() == 0) {
                Logger.debug(tag, "Register ROWifiChangedListener");
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                registerFilter(filter, context);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(final WifiListener listener) {
        synchronized (this) {
            // The receiver is unregistered whenever the list is empty after removal, even if the
            // listener was not in it.
            listeners.remove(listener);
            if (listenerCount() == 0) {
                Logger.debug(tag, "Unregister ROWifiChangedListener");
                unregister(context);
            }
        }
    }

    @VisibleForTesting
    protected void notifyNetworkState(final NetworkInfo networkInfo) {
        final WifiListener[] l = getListeners();
        if (l != null) {
            for (final WifiListener x : l) {
                x.onNetworkStateChanged(networkInfo);
            }
        }
    }

    @VisibleForTesting
    protected void notifyScanResults(final List<ScanResult> scan) {
        final WifiListener[] l = getListeners();
        if (l != null) {
            for (final WifiListener x : l) {
                x.onScanResults(scan);
            }
        }
    }

    @VisibleForTesting
    protected void notifyRssiChanged(final int rssi) {
        final WifiListener[] l = getListeners();
        if (l != null) {
            for (final WifiListener x : l) {
                x.onRssiChanged(rssi);
            }
        }
    }

    @VisibleForTesting
    protected void notifyWifiState(final int wifiState) {
        final WifiListener[] l = getListeners();
        if (l != null) {
            for (final WifiListener x : l) {
                x.onWifiStateChanged(wifiState);
            }
        }
    }

    /**
     * Each notify method iterates this copy, taken under the lock, so a listener may add or remove
     * listeners during a callback without changing the current round.
     */
    WifiListener[] getListeners() {
        synchronized (this) {
            WifiListener[] result = new WifiListener[listeners.size()];
            listeners.toArray(result);
            return result;
        }
    }

    @Override
    int listenerCount () {
        return listeners.size();
    }
}
