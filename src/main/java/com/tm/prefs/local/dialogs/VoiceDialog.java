/*
 * Preference dialog that edits the voice minutes held in UsageTracker's voice config, plus two
 * takt values kept in LocalPrefs. The summary reads the config directly. onBindDialogView fills
 * the seek bar and text fields from the stored values, and onDialogClosed parses them back. A
 * minutes value of 0 is stored together with period 4, which marks the period as undefined.
 * Certain takt pairs toggle engineering or friendly user mode instead of being saved.
 */
package com.tm.prefs.local.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tm.resources.ResourceIds;
import com.tm.resources.ResourceStrings;
import com.tm.monitoring.EngineeringCodes;
import com.tm.monitoring.MonitoringService;
import com.tm.prefs.local.LocalPrefs;
import com.tm.usage.UsageTracker;

public class VoiceDialog extends SingleCategoryPreference {

    public VoiceDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    private final String logTag = "RO.Voicedialog";

    // period type 4 marks an undefined period
    @Override
    public CharSequence getSummary() {
        // For example, with 120.0 minutes and a defined period, the text is "120" followed by the
        // minutes suffix string; any fractional part is dropped by the int cast.
        if (UsageTracker.getInstance().getVoiceConfig().getPeriod() == 4)
            return getContext().getString(ResourceStrings.evnedex_config_period_undefinined);
        else
            return (int) UsageTracker.getInstance().getVoiceConfig().getMinutes() + getContext().getString(ResourceStrings.evnedex_wizard_minutes);
    }

    /**
     * Minutes loaded when the dialog is bound, replaced only by a confirmed, valid entry on close.
     */
    long timing;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        view.findViewById(ResourceIds.dialog_timing_layout).setVisibility(View.VISIBLE);
        timing = UsageTracker.getInstance().getVoiceConfig().getMinutes();
        // The seek bar covers 0 to 999, and the stored minutes are cast to int before being shown
        // on both controls.
        getTimingSeekBar().setMax(999);
        int minutes = (int) timing;
        getTimingSeekBar().setProgress(minutes);
        EditText timingEditText = getTimingEditText();
        timingEditText.setText(Integer.toString(minutes));
        view.findViewById(ResourceIds.dialog_timing_layout).setVisibility(View.VISIBLE);

        EditText take1 = (EditText) view.findViewById(ResourceIds.takt_1_edittext);
        EditText take2 = (EditText) view.findViewById(ResourceIds.takt_2_edittext);
        // Both takt fields start from the stored values, so confirming without editing writes the
        // same numbers back.
        take1.setText(Integer.toString(LocalPrefs.getTakt1()));
        take2.setText(Integer.toString(LocalPrefs.getTakt2()));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        boolean validInp = true;
        long timingTemp = 0;
        try {
            // Text such as "abc" or "-5" marks the input invalid, and then nothing is stored.
            timingTemp = Long.parseLong(getTimingEditText().getEditableText().toString());
            if (timingTemp < 0)
                validInp = false;
        } catch (Exception e) {
            validInp = false;
        }

        if (positiveResult && validInp) {
            timing = timingTemp;
            // A positive value on a config whose period is undefined first restores the tracker's
            // default period, so the limit gets a real period again.
            if (timing > 0) {
                if (UsageTracker.getInstance().getVoiceConfig().getPeriod() == 4)
                    UsageTracker.getInstance().getVoiceConfig()
                            .setPeriod(UsageTracker.getInstance().getDefaultPeriod());

                UsageTracker.getInstance().getVoiceConfig().setMinutes(timing);
            } else {
                // Zero minutes sets period 4, so getSummary shows the undefined text.
                UsageTracker.getInstance().getVoiceConfig().setMinutes(timing);
                UsageTracker.getInstance().getVoiceConfig().setPeriod(4);
            }
            EditText take1 = (EditText) this.getDialogContentView().findViewById(ResourceIds.takt_1_edittext);
            EditText take2 = (EditText) this.getDialogContentView().findViewById(ResourceIds.takt_2_edittext);

            // special takt value pairs toggle engineering or friendly user mode instead of being stored
            try {
                // If either takt field does not parse, the catch below skips all takt handling,
                // but the minutes above are already saved.
                int take1_in = Integer.parseInt(take1.getText().toString());
                int take2_in = Integer.parseInt(take2.getText().toString());

                if (take1_in == EngineeringCodes.getCodes(EngineeringCodes.ENGINEERING_MODE)[0] &&
                        take2_in == EngineeringCodes.getCodes(EngineeringCodes.ENGINEERING_MODE)[1]) {
                    // Enabling needs both permission and the mode currently off; in every other
                    // case this code pair switches the mode off.
                    if (MonitoringService.getInstance().isEngineeringModeAllowed() && LocalPrefs.getEngineeringMode() == 0) {
                        Toast.makeText(getContext(), "Engineeringmode enabled", Toast.LENGTH_LONG).show();
                        LocalPrefs.setEngineeringMode(1);
                    } else {
                        Toast.makeText(getContext(), "Engineeringmode disabled", Toast.LENGTH_LONG).show();
                        LocalPrefs.setEngineeringMode(0);
                    }
                } else if (take1_in == EngineeringCodes.getCodes(EngineeringCodes.FRIENDLY_USER_MODE)[0] &&
                        take2_in == EngineeringCodes.getCodes(EngineeringCodes.FRIENDLY_USER_MODE)[1]) {
                    // The friendly user mode code pair simply flips the mode between 0 and 1.
                    if (LocalPrefs.getFriendlyUserMode() == 0) {
                        Toast.makeText(getContext(), "friendly user mode enabled", Toast.LENGTH_LONG).show();
                        LocalPrefs.setFriendlyUserMode(1);
                    } else {
                        Toast.makeText(getContext(), "friendly user mode disabled", Toast.LENGTH_LONG).show();
                        LocalPrefs.setFriendlyUserMode(0);
                    }
                } else {
                    // Any pair that is not one of the two mode codes is stored as the new takt
                    // values.
                    LocalPrefs.setTakt1(take1_in);
                    LocalPrefs.setTakt2(take2_in);
                }
            } catch (Exception e) {

            }

            // The dialog is dismissed explicitly after a confirmed, valid close.
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        } else if (positiveResult && !validInp){
            // An invalid entry on confirm only shows this toast, leaving the config and the takt
            // values unchanged.
            Toast.makeText(getContext(), "Invalid input", Toast.LENGTH_SHORT).show();
        }
    }
}
