package com.tm.engineering.callgen;

import android.widget.CompoundButton;

import com.tm.engineering.gui.SettingsLayoutEditText;
import com.tm.prefs.local.Prefs;

/**
 * Starts the MO call sequence to the number entered when the toggle is switched on, and stops it
 * when it is switched off.
 */
final class MoToggleListener implements CompoundButton.OnCheckedChangeListener {

    private final CallgeneratorActivity activity;
    private final SettingsLayoutEditText numberText;

    MoToggleListener(CallgeneratorActivity activity, SettingsLayoutEditText numberText) {
        this.activity = activity;
        this.numberText = numberText;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            if (activity.isSpeedTestRunning(button)) {
                return;
            }
            if (!activity.checkBatteryLevel()) {
                button.setChecked(false);
                return;
            }
            Prefs.setOutgoingNumber(numberText.getText());
            Prefs.setCallMode(CallMode.MO);
            activity.startCallSequence();
        } else if (Prefs.getCallMode() == CallMode.MO) {
            activity.stopCallSequence();
        } else {
            return;
        }
        activity.configureMoSettings();
    }
}
