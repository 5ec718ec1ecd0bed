package com.tm.storage.preferences;

import com.tm.storage.prefs.PrefsEditor;

/**
 * The middle generation's name for the editor of the core's preferences.
 */
public class SettingsEditor extends PrefsEditor {
}
