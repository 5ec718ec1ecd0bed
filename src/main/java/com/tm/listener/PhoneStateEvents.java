/*
 * Turns screen-on and screen-off broadcasts into SessionListener callbacks, each carrying the
 * display state read when the broadcast arrives. startListening registers a receiver for the two
 * screen actions and stopListening drops it. onReceive2 picks the action, and notifyScreenState
 * reads the state once and passes it to each listener. The display state comes from packageAccess,
 * which is fetched only on API 17 and later and read only on API 20 and later.
 */
package com.tm.listener;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.view.Display;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.PackageAccess;
import com.tm.util.Logger;

import java.util.List;

/**
 * Observes the phone state (display on/off)
 */
public class PhoneStateEvents extends BroadcastObserver<SessionListener> {

    /**
     * Stays null below API 17, which makes getDisplayState return STATE_UNKNOWN.
     */
    private PackageAccess packageAccess;

    PhoneStateEvents(Context context) {
        super(context);

        if (ServiceLocator.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            packageAccess = ServiceLocator.getPackageInfo();
        }
    }

    @Override
    public void onReceive2(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // A null action makes equals throw; the exception is reported through CoreMediator instead
        // of escaping the receiver, and no listener is told.
        try {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                notifyScreenState(true);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                notifyScreenState(false);
            }
        } catch (Exception ex) {
            CoreMediator.reportException(ex);
        }
    }

    @Override
    void startListening() {
        Logger.log(tag, "Register RODisplayStateChangedListener");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver2(intentFilter);
    }

    @Override
    void stopListening() {
        Logger.log(tag, "Unregister RODisplayStateChangedListener");
        unregisterReceiver2();
    }

    @VisibleForTesting
    protected void notifyScreenState(boolean screenOn) {
        List<SessionListener> listeners = getListeners();
        // Read once, before the loop, so every listener of one broadcast gets the same value.
        StateChange event = getDisplayState();
        for (SessionListener listener : listeners) {
            // Screen on maps to onScreenOn and screen off to onSessionEnded; both carry the
            // display state read at this moment.
            if (screenOn) {
                listener.onScreenOn(event);
            } else {
                listener.onSessionEnded(event);
            }
        }
    }

    /**
     * Hold the current display state.
     */
    public enum StateChange {
        STATE_UNKNOWN(0), // Unknown
        STATE_OFF(1), // Off
        STATE_ON(2), // On
        STATE_DOZE(3), // Doze
        STATE_DOZE_SUSPEND(4); // Doze suspend

        private final int value;

        StateChange(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The values mirror the android.view.Display state constants 0 to 4; any other value, such
         * as 5, maps to STATE_UNKNOWN rather than throwing.
         */
        public static StateChange fromValue(int value) {
            switch (value) {
                case 0:
                    return STATE_UNKNOWN;
                case 1:
                    return STATE_OFF;
                case 2:
                    return STATE_ON;
                case 3:
                    return STATE_DOZE;
                case 4:
                    return STATE_DOZE_SUSPEND;
                default:
                    return STATE_UNKNOWN;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private StateChange getDisplayState() {

        // Display.getState exists only from API 20, so older devices always report STATE_UNKNOWN.
        if (ServiceLocator.getSdkVersion() < Build.VERSION_CODES.KITKAT_WATCH) {
            return PhoneStateEvents.StateChange.STATE_UNKNOWN;
        }

        // Falls back to STATE_UNKNOWN when packageAccess was never set or returns no display.
        if (packageAccess != null) {
            Display display = packageAccess.getDisplay(0);
            return display != null ? PhoneStateEvents.StateChange.fromValue(display.getState()) :
                    PhoneStateEvents.StateChange.STATE_UNKNOWN;
        }


        return PhoneStateEvents.StateChange.STATE_UNKNOWN;
    }

}
