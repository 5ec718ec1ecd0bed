package com.tm.engineering.callgen;

import android.widget.CompoundButton;

import com.tm.engineering.gui.SettingsLayoutEditText;
import com.tm.prefs.local.Prefs;

/**
 * Starts the MO call sequence to the number entered when the toggle is switched on, if the battery
 * allows, and stops it when it is switched off.
 */
final class MoToggleListener extends CallModeToggle {

    MoToggleListener(CallgeneratorActivity activity, SettingsLayoutEditText numberText) {
        super(activity, numberText, CallMode.MO);
    }

    @Override
    boolean mayStart(CompoundButton button) {
        if (!activity.checkBatteryLevel()) {
            button.setChecked(false);
            return false;
        }
        return true;
    }

    @Override
    void start(String number) {
        Prefs.setOutgoingNumber(number);
        activity.startCallSequence();
    }

    @Override
    void showSettings() {
        activity.configureMoSettings();
    }
}
