package com.tm;

import android.content.Context;

import com.tm.monitoring.CoreMediator;

import java.util.Observable;

/**
 * Holds the application context and tells its observers when the opt-in / data collection state
 * of the monitoring core changes.
 */
public class AppContext extends Observable {

    private static final AppContext INSTANCE = new AppContext();

    private AppContext() {
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static Context getContext() {
        Context context = AbstractTMApp.getAppContext();
        return context != null ? context : CoreMediator.getContext();
    }

    /**
     * Notifies all observers that the collection state has changed.
     */
    public void notifyStateChanged() {
        setChanged();
        notifyObservers();
    }
}
