package com.tm.engineering.autospeed;

import android.widget.CompoundButton;

import com.tm.prefs.local.Prefs;

/**
 * Stores whether the automatic tests run the speed test steps.
 */
final class SpeedTaskListener implements CompoundButton.OnCheckedChangeListener {

    SpeedTaskListener(AutomaticSpeedTestActivity activity) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        Prefs.setSpeedTaskEnabled(checked);
    }
}
