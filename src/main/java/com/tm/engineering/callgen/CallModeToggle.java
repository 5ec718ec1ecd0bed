package com.tm.engineering.callgen;

import android.widget.CompoundButton;

import com.tm.engineering.gui.SettingsLayoutEditText;
import com.tm.prefs.local.Prefs;

/**
 * Switches a call mode on with the number entered, unless the automatic speed tests run, and off
 * again; then the mode's settings are shown anew.
 */
abstract class CallModeToggle implements CompoundButton.OnCheckedChangeListener {

    final CallgeneratorActivity activity;
    private final SettingsLayoutEditText numberText;
    private final CallMode mode;

    CallModeToggle(CallgeneratorActivity activity, SettingsLayoutEditText numberText, CallMode mode) {
        this.activity = activity;
        this.numberText = numberText;
        this.mode = mode;
    }

    /**
     * Whether the mode may start; the button is unchecked when not.
     */
    abstract boolean mayStart(CompoundButton button);

    abstract void start(String number);

    abstract void showSettings();

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            if (activity.isSpeedTestRunning(button) || !mayStart(button)) {
                return;
            }
            Prefs.setCallMode(mode);
            start(numberText.getText());
        } else if (Prefs.getCallMode() == mode) {
            activity.stopCallSequence();
        } else {
            return;
        }
        showSettings();
    }
}
