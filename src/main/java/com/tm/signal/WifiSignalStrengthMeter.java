/*
 * Turns Wi-Fi change events into callbacks on a weakly held listener. Network and RSSI changes
 * read the current WifiInfo, pass it on, and report a link speed change whenever the speed differs
 * from the last reading. Non-empty scan results are forwarded as they are. register and unregister
 * attach and detach the meter from the tracker's listener list.
 */
package com.tm.signal;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.tm.listener.WifiListener;
import com.tm.monitoring.CoreMediator;
import com.tm.platform.api.TelephonyManagerAccess;
import com.tm.platform.ServiceLocator;
import com.tm.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Gathers Wi-Fi information and forwards it to a listener.
 */
public class WifiSignalStrengthMeter implements WifiListener {

    /**
     * Static, so all instances share it; -1 after construction or unregister makes the next
     * differing reading count as a change.
     */
    private static int lastLinkSpeed = -1;
    /**
     * Weak, so the meter does not keep the listener alive; once the listener is collected,
     * callbacks are silently dropped.
     */
    private WeakReference<WifiSignalListener> listenerRef = null;

    Context context = CoreMediator.getContext();

    final TelephonyManagerAccess wifiInfoSource = ServiceLocator.getTelephonyManager();

    public WifiSignalStrengthMeter(WifiSignalListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        lastLinkSpeed = -1;
    }

    /**
     * Registers this meter for Wi-Fi change events
     */
    public void register() {
        CoreMediator instance = CoreMediator.getInstance();
        instance.getLocationTracker().addListener(this);
        Logger.log("RO.WifiSignalStrengthMeter", "Registered ROWifiChangedListener.");
    }

    /**
     * Unregisters this meter from Wi-Fi change events
     */
    public void unregister() {
        lastLinkSpeed = -1;
        try {
            CoreMediator instance = CoreMediator.getInstance();
            instance.getLocationTracker().removeListener(this);
        } catch (IllegalArgumentException e) {
            CoreMediator.reportException(e);
        }
        Logger.log("RO.WifiSignalStrengthMeter", "Unregister ROWifiChangedListener.");
    }

    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
        notifyLinkSpeed();
    }

    @Override
    public void onScanResultsAvailable(List<ScanResult> scanResults) {
        // Null or empty scan lists are not forwarded.
        if (scanResults == null || scanResults.isEmpty()) {
            return;
        }

        WifiSignalListener ml = listenerRef.get();
        if (ml != null) {
            ml.onWifiScanResults(scanResults);
        }
    }

    @Override
    public void onRssiChanged(int newRssi) {
        notifyLinkSpeed();
    }

    /**
     * Wi-Fi state changes trigger no reading; only network and RSSI changes do.
     */
    @Override
    public void onWifiStateChanged(int state) {
    }

    /**
     * Obtains the current link speed and notifies our listener
     */
    private void notifyLinkSpeed() {
        if (wifiInfoSource == null) {
            return;
        }
        WifiInfo info = wifiInfoSource.getWifiInfo();

        if (info != null) {
            WifiSignalListener ml = listenerRef.get();
            int nLinkSpeed = info.getLinkSpeed();
            if (ml != null) {
                ml.onWifiInfo(info);
                if (lastLinkSpeed != nLinkSpeed) {
                    ml.onLinkSpeedChanged(info);
                }
            }
            // Stored even when no listener is reachable, so later readings are compared against
            // the newest speed.
            lastLinkSpeed = nLinkSpeed;
        }
    }

    /**
     * Wifi signal listener interface.
     */
    public interface WifiSignalListener {
        void onWifiInfo(WifiInfo wifiInfo);

        void onWifiScanResults(List<ScanResult> scanResults);

        void onLinkSpeedChanged(WifiInfo wifiInfo);
    }
}
