package com.tm.engineering.autospeed;

import android.widget.CompoundButton;

import com.tm.engineering.state.EventState;
import com.tm.prefs.local.Prefs;

/**
 * Starts the automatic speed tests when the toggle is switched on and stops them when it is
 * switched off; the settings are locked while they run.
 */
final class SpeedEnableListener implements CompoundButton.OnCheckedChangeListener {

    private final AutomaticSpeedTestActivity activity;

    SpeedEnableListener(AutomaticSpeedTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked == Prefs.isAutoSpeedTestEnabled()) {
            return;
        }
        if (checked && (activity.checkCallGeneratorActive() || !activity.checkBatteryLevel())) {
            button.setChecked(false);
            return;
        }
        Prefs.setAutoSpeedTestEnabled(checked);
        activity.enableToggle.setSummary("State: " + (checked ? "Enabled" : "Disabled"));
        activity.setControlsEnabled(!checked);
        if (checked) {
            activity.startSequence();
            activity.postStateChange(EventState.SCHEDULED);
        } else {
            activity.stopSequence();
            activity.postStateChange(EventState.IDLE);
        }
    }
}
