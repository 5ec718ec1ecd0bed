package com.tm.engineering.autospeed;

import android.widget.CompoundButton;

import com.tm.prefs.local.Prefs;

/**
 * Stores whether the automatic tests load the web page.
 */
final class WebsiteTaskListener implements CompoundButton.OnCheckedChangeListener {

    WebsiteTaskListener(AutomaticSpeedTestActivity activity) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        Prefs.setWebsiteTaskEnabled(checked);
    }
}
