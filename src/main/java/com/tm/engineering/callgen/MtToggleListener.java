package com.tm.engineering.callgen;

import android.widget.CompoundButton;

import com.tm.engineering.gui.SettingsLayoutEditText;
import com.tm.prefs.local.Prefs;

/**
 * Switches the MT mode (taking the calls from the number entered) on and off.
 */
final class MtToggleListener implements CompoundButton.OnCheckedChangeListener {

    private final CallgeneratorActivity activity;
    private final SettingsLayoutEditText numberText;

    MtToggleListener(CallgeneratorActivity activity, SettingsLayoutEditText numberText) {
        this.activity = activity;
        this.numberText = numberText;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            if (activity.isSpeedTestRunning(button)) {
                return;
            }
            Prefs.setIncomingNumber(numberText.getText());
            Prefs.setCallMode(CallMode.MT);
        } else if (Prefs.getCallMode() == CallMode.MT) {
            activity.stopCallSequence();
        } else {
            return;
        }
        activity.configureMtSettings();
    }
}
