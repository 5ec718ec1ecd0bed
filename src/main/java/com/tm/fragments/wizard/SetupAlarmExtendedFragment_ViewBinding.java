/*
 * Connects SetupAlarmExtendedFragment's twelve view fields to the views of an inflated layout and
 * releases them again. The constructor looks up each view by id in the source view and assigns it
 * to the matching field of the target. unbind later sets all twelve fields to null.
 * ButterKnife.bind in the fragment's onCreateView creates this object and the fragment keeps it as
 * its unbinder, so unbind must follow bind and succeeds only once.
 */
package com.tm.fragments.wizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class SetupAlarmExtendedFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled; set to null by unbind, which marks this binding as cleared.
   */
  private SetupAlarmExtendedFragment target;

  @UiThread
  public SetupAlarmExtendedFragment_ViewBinding(SetupAlarmExtendedFragment target, View source) {
    this.target = target;

    target.mSwitchGeneralAlarmData = Utils.findRequiredViewAsType(source, R.id.switch_alarm_data, "field 'mSwitchGeneralAlarmData'", SwitchCompat.class);
    target.mSwitchGeneralDataAlertSound = Utils.findRequiredViewAsType(source, R.id.switch_alarm_data_tone, "field 'mSwitchGeneralDataAlertSound'", SwitchCompat.class);
    target.mSeekBarLimitData = Utils.findRequiredViewAsType(source, R.id.sb_alarm_data, "field 'mSeekBarLimitData'", SeekBar.class);
    target.mTextViewLimitData = Utils.findRequiredViewAsType(source, R.id.tv_alarm_data, "field 'mTextViewLimitData'", TextView.class);
    target.mSwitchGeneralAlarmVoice = Utils.findRequiredViewAsType(source, R.id.switch_alarm_voice, "field 'mSwitchGeneralAlarmVoice'", SwitchCompat.class);
    target.mSwitchGeneralVoiceAlertSound = Utils.findRequiredViewAsType(source, R.id.switch_alarm_voice_tone, "field 'mSwitchGeneralVoiceAlertSound'", SwitchCompat.class);
    target.mSeekBarLimitVoice = Utils.findRequiredViewAsType(source, R.id.sb_alarm_voice, "field 'mSeekBarLimitVoice'", SeekBar.class);
    target.mTextViewLimitVoice = Utils.findRequiredViewAsType(source, R.id.tv_alarm_voice, "field 'mTextViewLimitVoice'", TextView.class);
    target.mSwitchGeneralAlarmSms = Utils.findRequiredViewAsType(source, R.id.switch_alarm_sms, "field 'mSwitchGeneralAlarmSms'", SwitchCompat.class);
    target.mSwitchGeneralSmsAlertSound = Utils.findRequiredViewAsType(source, R.id.switch_alarm_sms_tone, "field 'mSwitchGeneralSmsAlertSound'", SwitchCompat.class);
    target.mSeekBarLimitSms = Utils.findRequiredViewAsType(source, R.id.sb_alarm_sms, "field 'mSeekBarLimitSms'", SeekBar.class);
    target.mTextViewLimitSms = Utils.findRequiredViewAsType(source, R.id.tv_alarm_sms, "field 'mTextViewLimitSms'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Clearing target before the fields means a second call fails with IllegalStateException
    // rather than silently nulling fields again.
    SetupAlarmExtendedFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment's view fields are null, so any later code that touches them throws
    // NullPointerException.
    target.mSwitchGeneralAlarmData = null;
    target.mSwitchGeneralDataAlertSound = null;
    target.mSeekBarLimitData = null;
    target.mTextViewLimitData = null;
    target.mSwitchGeneralAlarmVoice = null;
    target.mSwitchGeneralVoiceAlertSound = null;
    target.mSeekBarLimitVoice = null;
    target.mTextViewLimitVoice = null;
    target.mSwitchGeneralAlarmSms = null;
    target.mSwitchGeneralSmsAlertSound = null;
    target.mSeekBarLimitSms = null;
    target.mTextViewLimitSms = null;
  }
}
