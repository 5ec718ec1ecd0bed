package com.tm.engineering.callgen;

import android.widget.CompoundButton;

import com.tm.engineering.gui.SettingsLayoutEditText;
import com.tm.prefs.local.Prefs;

/**
 * Switches the MT mode (taking the calls from the number entered) on and off. It stores the mode
 * and the number; no task answers calls, since the call generator's start dials the MO number.
 */
final class MtToggleListener extends CallModeToggle {

    MtToggleListener(CallgeneratorActivity activity, SettingsLayoutEditText numberText) {
        super(activity, numberText, CallMode.MT);
    }

    @Override
    boolean mayStart(CompoundButton button) {
        return true;
    }

    @Override
    void start(String number) {
        Prefs.setIncomingNumber(number);
    }

    @Override
    void showSettings() {
        activity.configureMtSettings();
    }
}
