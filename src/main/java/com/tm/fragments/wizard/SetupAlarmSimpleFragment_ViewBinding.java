/*
 * Connects SetupAlarmSimpleFragment's four view fields to an inflated layout and releases them
 * again. The constructor looks up each id as a required view of the given type, which throws if
 * the view is absent or of another type. unbind nulls the fields once and throws
 * IllegalStateException on any later call.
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

public class SetupAlarmSimpleFragment_ViewBinding implements Unbinder {
  private SetupAlarmSimpleFragment target;

  @UiThread
  public SetupAlarmSimpleFragment_ViewBinding(SetupAlarmSimpleFragment target, View source) {
    this.target = target;

    target.mSwitchGeneralAlarm = Utils.findRequiredViewAsType(source, R.id.switch_alarm_data, "field 'mSwitchGeneralAlarm'", SwitchCompat.class);
    target.mSwitchGeneralAlertSound = Utils.findRequiredViewAsType(source, R.id.switch_alarm_data_tone, "field 'mSwitchGeneralAlertSound'", SwitchCompat.class);
    target.mSeekBarLimit = Utils.findRequiredViewAsType(source, R.id.sb_alarm, "field 'mSeekBarLimit'", SeekBar.class);
    target.mTextViewAlarm = Utils.findRequiredViewAsType(source, R.id.tv_alarm, "field 'mTextViewAlarm'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Taking and clearing target first is what lets a repeated unbind be detected.
    SetupAlarmSimpleFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwitchGeneralAlarm = null;
    target.mSwitchGeneralAlertSound = null;
    target.mSeekBarLimit = null;
    target.mTextViewAlarm = null;
  }
}
