/*
 * Single usage alarm page of the setup wizard, the simple counterpart of the extended alarm page.
 * onResume takes the items from the page's AlarmPageProvider and fills the alarm switch, the
 * threshold seek bar, the percent label and the tone switch from the item at index 0. It then
 * attaches listeners that write user changes back into that item. While the alarm switch is off,
 * the seek bar and tone switch are disabled.
 */
package com.tm.fragments.wizard;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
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

import java.util.List;

public class SetupAlarmSimpleFragment extends BaseWizardFragment {

    /**
     * The switch ids match the extended page's data row, while the seek bar and label use their
     * own ids.
     */
    @BindView(R.id.switch_alarm_data)
    SwitchCompat mSwitchGeneralAlarm;
    @BindView(R.id.sb_alarm)
    SeekBar mSeekBarLimit;
    @BindView(R.id.switch_alarm_data_tone)
    SwitchCompat mSwitchGeneralAlertSound;
    @BindView(R.id.tv_alarm)
    TextView mTextViewAlarm;

    /**
     * Items from the provider; only the element at index 0 is read or written here, so an empty
     * list makes updateLimitViews throw.
     */
    protected List<AlarmPageProvider.AlarmItem> usageLimits;

    /**
     * Stores the given position in the argument bundle under "pos", the same key the other wizard
     * pages use.
     */
    public static SetupAlarmSimpleFragment newInstance(final int position) {
        final Bundle bundle = new Bundle();
        bundle.putInt("pos", position);

        final SetupAlarmSimpleFragment fragment = new SetupAlarmSimpleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_alarm_simple, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws ClassCastException if wizardPage is not an AlarmPageProvider. Views are
        // filled before listeners are attached, so the setChecked and setProgress calls in
        // updateLimitViews do not reach the item.
        usageLimits = ((AlarmPageProvider)wizardPage).getItems();
        updateLimitViews();
        setListeners();
    }

    /*
    * Updates the limit views from the stored values,
    * falling back to a default threshold of 80%.
    * */
    private void updateLimitViews() {
        // With no items the views keep their layout defaults and the error is logged under the
        // class name.
        if(usageLimits == null) {
            Log.e(getClass().getSimpleName(), "Usage Limits is null.");
            return;
        }

        //data
        final AlarmPageProvider.AlarmItem limitDataItem = usageLimits.get(0);
        mSwitchGeneralAlarm.setChecked(limitDataItem.isEnabled());
        setLimitEnabled(limitDataItem.isEnabled());
        int threshold = limitDataItem.getThreshold() > 0 ? limitDataItem.getThreshold() : 80;
        mSeekBarLimit.setProgress(threshold);
        mSwitchGeneralAlertSound.setChecked(limitDataItem.isActive());
        mTextViewAlarm.setText(String.valueOf(threshold).concat("%"));

    }

    private void setListeners() {
        mSwitchGeneralAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the alarm on also copies the current progress into the threshold, so a
                // displayed default of 80 becomes the stored value; turning it off keeps the old
                // threshold.
                usageLimits.get(0).setEnabled(isChecked);
                if(isChecked) {
                    usageLimits.get(0).setThreshold(mSeekBarLimit.getProgress());
                }
                setLimitEnabled(isChecked);
            }
        });
        mSwitchGeneralAlertSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tone switch changes only the item's active flag.
                usageLimits.get(0).setActive(isChecked);
            }
        });
        mSeekBarLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are stored: a drag to 35 sets threshold 35 and shows "35%",
                // while programmatic progress changes are ignored.
                if (fromUser) {
                    usageLimits.get(0).setThreshold(progress);
                    mTextViewAlarm.setText(String.valueOf(progress).concat("%"));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

        });
    }

    /**
     * Enables or disables the seek bar and tone switch together; the item itself is not changed.
     */
    protected void setLimitEnabled(boolean enabled) {

        mSeekBarLimit.setEnabled(enabled);
        mSwitchGeneralAlertSound.setEnabled(enabled);
    }

    /**
     * Marks this page as the simple variant with a single alarm.
     */
    @Override
    public boolean isExtended() {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.wizard_title_alarms;
    }
}
