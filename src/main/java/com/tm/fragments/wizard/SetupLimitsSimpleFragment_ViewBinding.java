/*
 * Binds the limits page's data field, unit group, and voice and SMS groups and fields by id when
 * constructed, and clears them on unbind. The extended binding calls this constructor first and
 * this unbind last.
 */
package com.tm.fragments.wizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class SetupLimitsSimpleFragment_ViewBinding implements Unbinder {
  private SetupLimitsSimpleFragment target;

  @UiThread
  public SetupLimitsSimpleFragment_ViewBinding(SetupLimitsSimpleFragment target, View source) {
    this.target = target;

    // Each lookup fails with an exception when the view is missing or of another type. So every
    // layout bound here, including the extended one, needs all six ids.
    target.mEditTextData = Utils.findRequiredViewAsType(source, R.id.et_data, "field 'mEditTextData'", EditText.class);
    target.mRadioGroupUnits = Utils.findRequiredViewAsType(source, R.id.rg_data_type, "field 'mRadioGroupUnits'", RadioGroup.class);
    target.mRadioGroupVoice = Utils.findRequiredViewAsType(source, R.id.rg_voice, "field 'mRadioGroupVoice'", RadioGroup.class);
    target.mEditTextVoice = Utils.findRequiredViewAsType(source, R.id.et_voice, "field 'mEditTextVoice'", EditText.class);
    target.mRadioGroupSms = Utils.findRequiredViewAsType(source, R.id.rg_sms, "field 'mRadioGroupSms'", RadioGroup.class);
    target.mEditTextSms = Utils.findRequiredViewAsType(source, R.id.et_sms, "field 'mEditTextSms'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SetupLimitsSimpleFragment target = this.target;
    // Unbind runs once; the nulled target makes a second call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditTextData = null;
    target.mRadioGroupUnits = null;
    target.mRadioGroupVoice = null;
    target.mEditTextVoice = null;
    target.mRadioGroupSms = null;
    target.mEditTextSms = null;
  }
}
