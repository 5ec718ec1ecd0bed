/*
 * Settings screen in the settings section that lays out its content fresh on every creation.
 */
package com.tm.activities;

import android.os.Bundle;

import com.evnedex.tmplus.R;

public class SettingsActivity extends TMActivity {
    public static String sIntentPreferenceGroupExtra = "preference", sIntentPreferenceExtra = "subPreference";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* Don't restore fragment state automatically */
        super.onCreate(null);
        setContentView(R.layout.activity_settings);
    }

    /**
     * Places this screen in the settings section, as the imprint and licence screens also do.
     */
    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.SETTINGS;
    }
}
