/*
 * Reads one boolean flag from the private "service_prefs" preferences. It returns false when
 * CoreMediator has no context or when the key was never written.
 */
package com.tm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.tm.monitoring.CoreMediator;

public class StateStore {
    private static String stateKey = "KEY_STATE_20140318";

    @Nullable
    private static SharedPreferences getPrefs() {
        Context context = CoreMediator.getContext();
        if(context != null) {
            return context.getSharedPreferences("service_prefs", Context.MODE_PRIVATE);
        }
        return null;
    }

    public static boolean readState() {
        SharedPreferences prefs = getPrefs();
        if(prefs != null && prefs.contains(stateKey)) {
            return prefs.getBoolean(stateKey, false);
        }
        return false;
    }
}
