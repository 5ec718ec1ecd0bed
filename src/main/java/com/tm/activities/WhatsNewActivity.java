/*
 * Shows a fixed what's-new layout, re-enables home-up on every resume, and reports itself under
 * the SETTINGS section.
 */
package com.tm.activities;

import android.os.Bundle;

import com.evnedex.tmplus.R;

public class WhatsNewActivity extends TMActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);
    }

    @Override
    protected void onResume() {
        super.onResume();

        enableHomeUp();
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.SETTINGS;
    }

}
