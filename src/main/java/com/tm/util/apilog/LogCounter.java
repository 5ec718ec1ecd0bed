/*
 * Keeps the stored API log count in shared preferences, so the cap in ApiLogger carries across
 * process restarts; reads go through a lazily opened private preferences file named by the client
 * config, and writes go through PrefsEditor.
 */
package com.tm.util.apilog;

import android.content.Context;
import android.content.SharedPreferences;

import com.tm.monitoring.CoreMediator;
import com.tm.storage.prefs.PrefsEditor;

class LogCounter {
    private static final String KEY_LOG_COUNT = "KEY_LOG_COUNT";

    private static SharedPreferences prefs;

    void setCount(int count) {
        writeInt(KEY_LOG_COUNT, count);
    }

    int getCount() {
        // Returns 0 when no count has been stored yet.
        return readInt(KEY_LOG_COUNT, 0);
    }

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            String name = CoreMediator.getClientConfig().getPreferencesName();
            prefs = CoreMediator.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private static int readInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    private static void writeInt(String keyCallCount, int value) {
        PrefsEditor ed = new PrefsEditor();
        ed.putInt(keyCallCount, value);
        ed.commit();
    }
}
