package com.tm.storage.prefs;

import android.content.SharedPreferences;

/**
 * Batch editor for the core's private preferences file, the one {@link Prefs} reads.
 * Changes are written by apply() (asynchronously) or commit()/save() (at once).
 */
public class PrefsEditor {
    private final SharedPreferences.Editor editor;

    public PrefsEditor() {
        editor = Prefs.getPreferences().edit();
    }

    public void remove(String key) {
        editor.remove(key);
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
    }

    public void put(String key, String value) {
        editor.putString(key, value);
    }

    public void apply() {
        editor.apply();
    }

    public boolean commit() {
        return editor.commit();
    }

    public boolean save() {
        return commit();
    }
}
