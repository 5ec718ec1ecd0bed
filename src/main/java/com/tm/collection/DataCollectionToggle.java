package com.tm.collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.tm.AppContext;

/**
 * The user's choice about data collection: accepting the EULA turns it on, refusing turns it off.
 * The choice is kept in "service_prefs" and survives restarts.
 */
public class DataCollectionToggle {
    private static final String PREFS_NAME = "service_prefs";
    private static final String KEY_ENABLED = "KEY_DATA_COLLECTION_ENABLED";

    private static Boolean enabled;

    @Nullable
    private static SharedPreferences getPrefs(Context context) {
        if (context != null) {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * False until the user has accepted, or when there is no context.
     */
    public static synchronized boolean isEnabled() {
        if (enabled == null) {
            SharedPreferences prefs = getPrefs(AppContext.getContext());
            if (prefs == null) {
                return false;
            }
            enabled = prefs.getBoolean(KEY_ENABLED, false);
        }
        return enabled;
    }

    public static synchronized void setEnabled(boolean value) {
        enabled = value;
        SharedPreferences prefs = getPrefs(AppContext.getContext());
        if (prefs != null) {
            prefs.edit().putBoolean(KEY_ENABLED, value).commit();
        }
    }

    /**
     * Drops the cached value and reads the stored choice again from the given context.
     */
    public static synchronized void updateState(Context context) {
        enabled = null;
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            enabled = prefs.getBoolean(KEY_ENABLED, false);
        }
    }
}
