/*
 * Shows and edits the data, voice and SMS usage alarms of a setup wizard page. onResume fetches
 * the alarm items from the page's AlarmPageProvider. For each of the three types it copies the
 * item's enabled flag, threshold and active flag into an alarm switch, a seek bar, a percent label
 * and a tone switch. Only then does it attach listeners that write user changes back into the same
 * items. Items at list indices 1, 2 and 3 serve data, voice and SMS, so the list needs at least
 * four entries, and setLimitEnabled greys out a row's seek bar and tone switch while its alarm
 * switch is off.
 */
package com.tm.fragments.wizard;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.fragments.BaseWizardFragment;
import com.tm.setup.AlarmPageProvider;
import com.tm.util.Logger;

import java.util.List;

public class SetupAlarmExtendedFragment extends BaseWizardFragment {

    /**
     * Data row: the alarm switch mirrors the item's enabled flag, the tone switch its active flag,
     * and the seek bar and label its threshold percentage; the voice and SMS rows below follow the
     * same pattern.
     */
    @BindView(R.id.switch_alarm_data)
    SwitchCompat mSwitchGeneralAlarmData;
    @BindView(R.id.switch_alarm_data_tone)
    SwitchCompat mSwitchGeneralDataAlertSound;
    @BindView(R.id.sb_alarm_data)
    SeekBar mSeekBarLimitData;
    @BindView(R.id.tv_alarm_data)
    TextView mTextViewLimitData;
    @BindView(R.id.switch_alarm_voice)
    SwitchCompat mSwitchGeneralAlarmVoice;
    @BindView(R.id.switch_alarm_voice_tone)
    SwitchCompat mSwitchGeneralVoiceAlertSound;
    @BindView(R.id.sb_alarm_voice)
    SeekBar mSeekBarLimitVoice;
    @BindView(R.id.tv_alarm_voice)
    TextView mTextViewLimitVoice;
    @BindView(R.id.switch_alarm_sms)
    SwitchCompat mSwitchGeneralAlarmSms;
    @BindView(R.id.switch_alarm_sms_tone)
    SwitchCompat mSwitchGeneralSmsAlertSound;
    @BindView(R.id.sb_alarm_sms)
    SeekBar mSeekBarLimitSms;
    @BindView(R.id.tv_alarm_sms)
    TextView mTextViewLimitSms;

    /**
     * Items returned by the provider's getItems, into whose elements all listeners write; null
     * until the first onResume and fetched again on every resume.
     */
    protected List<AlarmPageProvider.AlarmItem> usageLimits;

    /**
     * Creates the fragment with the given position stored in its argument bundle under the key
     * "pos".
     */
    public static SetupAlarmExtendedFragment newInstance(final int position) {
        final SetupAlarmExtendedFragment fragment = new SetupAlarmExtendedFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("pos", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws ClassCastException if wizardPage is not an AlarmPageProvider; fetching
        // on every resume keeps the views in step with the provider's current items.
        usageLimits = ((AlarmPageProvider)wizardPage).getItems();
        // Views are filled before listeners are attached, so setChecked and setProgress in
        // updateLimitViews do not write back into the items.
        updateLimitViews();
        setSeekBarListeners();
        setSwitchListeners();
    }

    /**
     * Copies items 1, 2 and 3 into their rows, showing a threshold of zero or less as 80 without
     * writing it back. For example, an item with threshold 0 gets seek bar progress 80 and label
     * "80%", but the item still holds 0 until the user drags the bar or turns the alarm switch on,
     * whose listener copies the progress 80 into it.
     */
    private void updateLimitViews() {
        // With no items the views keep their layout defaults and only an error is logged.
        if(usageLimits == null) {
            Logger.error(getClass().getSimpleName(), "Usage Limits is null.");
            return;
        }

        final AlarmPageProvider.AlarmItem limitDataItem = usageLimits.get(1);
        mSwitchGeneralAlarmData.setChecked(limitDataItem.isEnabled());
        // Row enabling follows the stored flag, so a disabled alarm opens with its seek bar and
        // tone switch inactive.
        setLimitEnabled(1, limitDataItem.isEnabled());
        int threshold = limitDataItem.getThreshold() > 0 ? limitDataItem.getThreshold() : 80;
        mSeekBarLimitData.setProgress(threshold);
        mTextViewLimitData.setText(String.valueOf(threshold).concat("%"));
        mSwitchGeneralDataAlertSound.setChecked(limitDataItem.isActive());

        //voice
        final AlarmPageProvider.AlarmItem limitVoiceItem = usageLimits.get(2);
        mSwitchGeneralAlarmVoice.setChecked(limitVoiceItem.isEnabled());
        setLimitEnabled(2, limitVoiceItem.isEnabled());
        threshold = limitVoiceItem.getThreshold() > 0 ? limitVoiceItem.getThreshold() : 80;
        mSeekBarLimitVoice.setProgress(threshold);
        mTextViewLimitVoice.setText(String.valueOf(threshold).concat("%"));
        mSwitchGeneralVoiceAlertSound.setChecked(limitVoiceItem.isActive());

        //sms
        final AlarmPageProvider.AlarmItem limitSMSItem = usageLimits.get(3);
        mSwitchGeneralAlarmSms.setChecked(limitSMSItem.isEnabled());
        setLimitEnabled(3, limitSMSItem.isEnabled());
        threshold = limitSMSItem.getThreshold() > 0 ? limitSMSItem.getThreshold() : 80;
        mSeekBarLimitSms.setProgress(threshold);
        mTextViewLimitSms.setText(String.valueOf(threshold).concat("%"));
        mSwitchGeneralSmsAlertSound.setChecked(limitSMSItem.isActive());

    }

    /**
     * Each listener acts only when fromUser is true, so programmatic setProgress calls such as
     * those in updateLimitViews leave the items alone. A user drag to 45 stores threshold 45 in
     * the matching item and shows "45%".
     */
    private void setSeekBarListeners() {
        mSeekBarLimitData.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    usageLimits.get(1).setThreshold(progress);
                    mTextViewLimitData.setText(String.valueOf(progress).concat("%"));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

        });

        mSeekBarLimitVoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    usageLimits.get(2).setThreshold(progress);
                    mTextViewLimitVoice.setText(String.valueOf(progress).concat("%"));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

        });

        mSeekBarLimitSms.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    usageLimits.get(3).setThreshold(progress);
                    mTextViewLimitSms.setText(String.valueOf(progress).concat("%"));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

        });
    }

    /**
     * Each alarm switch stores its enabled flag and, when turned on, copies the current seek bar
     * progress into the threshold, so a displayed default of 80 becomes the stored value. Turning
     * a switch off keeps the old threshold, and each tone switch sets only the active flag.
     */
    private void setSwitchListeners() {
        mSwitchGeneralAlarmData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usageLimits.get(1).setEnabled(isChecked);
                if(isChecked) {
                    usageLimits.get(1).setThreshold(mSeekBarLimitData.getProgress());
                }
                // Keeps the row's seek bar and tone switch usable only while the alarm is on.
                setLimitEnabled(1, isChecked);
            }
        });
        mSwitchGeneralDataAlertSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usageLimits.get(1).setActive(isChecked);
            }
        });
        mSwitchGeneralAlarmVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usageLimits.get(2).setEnabled(isChecked);
                if(isChecked) {
                    usageLimits.get(2).setThreshold(mSeekBarLimitVoice.getProgress());
                }
                setLimitEnabled(2, isChecked);
            }
        });
        mSwitchGeneralVoiceAlertSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usageLimits.get(2).setActive(isChecked);
            }
        });
        mSwitchGeneralAlarmSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usageLimits.get(3).setEnabled(isChecked);
                if(isChecked) {
                    usageLimits.get(3).setThreshold(mSeekBarLimitSms.getProgress());
                }
                setLimitEnabled(3, isChecked);
            }
        });
        mSwitchGeneralSmsAlertSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usageLimits.get(3).setActive(isChecked);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_alarm_extended, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Type 1, 2 or 3 selects the data, voice or SMS row, and any other value does nothing; only
     * view enabling changes, never the item.
     */
    protected void setLimitEnabled(int type, boolean enabled) {
        switch (type) {
            case 1:
                mSeekBarLimitData.setEnabled(enabled);
                mSwitchGeneralDataAlertSound.setEnabled(enabled);
                break;
            case 2:
                mSeekBarLimitVoice.setEnabled(enabled);
                mSwitchGeneralVoiceAlertSound.setEnabled(enabled);
                break;
            case 3:
                mSeekBarLimitSms.setEnabled(enabled);
                mSwitchGeneralSmsAlertSound.setEnabled(enabled);
                break;
        }
    }

    /**
     * Marks this page as the extended variant with separate data, voice and SMS alarms.
     */
    @Override
    public boolean isExtended() {
        return true;
    }

    /**
     * The same title resource as the simple alarm page.
     */
    @Override
    public int getTitleResId() {
        return R.string.wizard_title_alarms;
    }
}
