/*
 * Binds the extended page's two increment fields and three unlimited checkboxes by id, after the
 * superclass constructor has bound the shared data, voice and SMS views. Unbind clears these five
 * fields first and then calls the superclass unbind to clear the shared ones.
 */
package com.tm.fragments.wizard;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class SetupLimitsExtendedFragment_ViewBinding extends SetupLimitsSimpleFragment_ViewBinding {
  /**
   * Kept apart from the superclass reference. Nulling it makes a repeated unbind throw before it
   * reaches the superclass.
   */
  private SetupLimitsExtendedFragment target;

  @UiThread
  public SetupLimitsExtendedFragment_ViewBinding(SetupLimitsExtendedFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mEditTextVoiceBillingIncrement1 = Utils.findRequiredViewAsType(source, R.id.tv_voice_billing_increment_1, "field 'mEditTextVoiceBillingIncrement1'", EditText.class);
    target.mEditTextVoiceBillingIncrement2 = Utils.findRequiredViewAsType(source, R.id.tv_voice_billing_increment_2, "field 'mEditTextVoiceBillingIncrement2'", EditText.class);
    target.mCbDataUnlimited = Utils.findRequiredViewAsType(source, R.id.cb_data_unlimited, "field 'mCbDataUnlimited'", CheckBox.class);
    target.mCbVoiceUnlimited = Utils.findRequiredViewAsType(source, R.id.cb_voice_unlimited, "field 'mCbVoiceUnlimited'", CheckBox.class);
    target.mCbSmsUnlimited = Utils.findRequiredViewAsType(source, R.id.cb_sms_unlimited, "field 'mCbSmsUnlimited'", CheckBox.class);
  }

  @Override
  public void unbind() {
    SetupLimitsExtendedFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditTextVoiceBillingIncrement1 = null;
    target.mEditTextVoiceBillingIncrement2 = null;
    target.mCbDataUnlimited = null;
    target.mCbVoiceUnlimited = null;
    target.mCbSmsUnlimited = null;

    // The superclass unbind is marked @CallSuper; skipping it would leave the shared views
    // referenced.
    super.unbind();
  }
}
