/*
 * Turns screen on and off broadcasts into listener callbacks that also carry the display's current
 * state. The first addListener registers this receiver on the stored context for ACTION_SCREEN_ON
 * and ACTION_SCREEN_OFF. onReceive maps each action to onScreenOn or onScreenOff, and
 * notifyScreenState reads the default display's state once per broadcast through the display
 * source. The source is fetched only on JELLY_BEAN_MR1 or later and the state is read only on
 * KITKAT_WATCH or later; otherwise listeners receive STATE_UNKNOWN.
 */
package com.tm.observer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.view.Display;

import com.tm.device.DeviceInfo;
import com.tm.monitoring.Monitor;
import com.tm.system.ManagerProvider;
import com.tm.system.manager.DisplaySource;
import com.tm.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RODisplayStateObserver extends ROObservable {

    /**
     * Integer values follow the numbering that fromValue reads from Display.getState, and getValue
     * returns the same number.
     */
    public enum DisplayState {
        STATE_UNKNOWN(0),
        STATE_OFF(1),
        STATE_ON(2),
        STATE_DOZE(3),
        STATE_DOZE_SUSPEND(4);

        private final int value;

        DisplayState(int value){
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }

        /**
         * Any value outside 0 to 4 maps to STATE_UNKNOWN; for example, fromValue(5) and
         * fromValue(-1) both return STATE_UNKNOWN.
         */
        public static DisplayState fromValue(int value) {
            DisplayState enumValue;
            switch (value){
                case 0:
                    enumValue = STATE_UNKNOWN;
                    break;
                case 1:
                    enumValue = STATE_OFF;
                    break;
                case 2:
                    enumValue = STATE_ON;
                    break;
                case 3:
                    enumValue = STATE_DOZE;
                    break;
                case 4:
                    enumValue = STATE_DOZE_SUSPEND;
                    break;
                default:
                    enumValue = STATE_UNKNOWN;
            }
            return enumValue;
        }

    }

    private List<DisplayStateChangedListener> listeners;

    /**
     * Stays null below JELLY_BEAN_MR1 or when the provider has no source; currentDisplayState then
     * reports STATE_UNKNOWN.
     */
    private DisplaySource displayManager;

    private Context context;

    RODisplayStateObserver(Context context) {
        listeners = new ArrayList<DisplayStateChangedListener>();
        tag += getClass().getName();
        this.context = context;
        if(DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            displayManager = ManagerProvider.getDisplayManager();
        }

    }

    @Override
    int listenerCount() {
        return listeners.size();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than screen on and off are ignored; a null action throws inside the try
        // and is reported.
        if(intent != null){
            try{
                if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    notifyScreenState(true);
                }
                else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                    notifyScreenState(false);
                }

            }
            catch (Exception e) {
                Monitor.reportException(e);
            }
        }
    }

    public void addListener(DisplayStateChangedListener listener) {
        synchronized (this) {
            // The receiver is registered only when the first listener arrives.
            if(listenerCount() == 0) {
                Logger.debug(tag, "Register RODisplayStateChangedListener");
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                registerFilter(filter, context);
            }

            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @VisibleForTesting
    protected void notifyScreenState(boolean enabled) {
        DisplayStateChangedListener[] registeredListeners = getListeners();
        if (registeredListeners != null) {
            // Read once before the loop, so every listener gets the same state for this broadcast.
            DisplayState currentDisplayState = currentDisplayState();
            for (DisplayStateChangedListener listener : registeredListeners) {
                if(enabled){
                    listener.onScreenOn(currentDisplayState);
                }
                else {
                    listener.onScreenOff(currentDisplayState);
                }
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private DisplayState currentDisplayState(){

        DisplayState displayState = DisplayState.STATE_UNKNOWN;

        // Both checks are needed: the source exists from JELLY_BEAN_MR1, but Display.getState is
        // called only from KITKAT_WATCH on.
        if(DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH && displayManager != null){
            android.view.Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if(display != null) {
                displayState = DisplayState.fromValue(display.getState());
            }
        }

        return displayState;
    }


    /**
     * Copy taken under the lock, so notification runs without holding it.
     */
    DisplayStateChangedListener[] getListeners() {
        synchronized (this) {
            DisplayStateChangedListener[] registeredListeners = new DisplayStateChangedListener[listeners.size()];
            listeners.toArray(registeredListeners);
            return registeredListeners;
        }
    }


}
