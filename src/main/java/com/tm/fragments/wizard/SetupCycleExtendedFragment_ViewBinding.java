/*
 * Connects SetupCycleExtendedFragment's three billing cycle views and its spinner to an inflated
 * layout and releases them again. Each lookup is required and typed, so a missing id or a view of
 * another type throws. unbind nulls all four fields and throws IllegalStateException if it is
 * called again.
 */
package com.tm.fragments.wizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.BillingCycleSetupView;

public class SetupCycleExtendedFragment_ViewBinding implements Unbinder {
  private SetupCycleExtendedFragment target;

  @UiThread
  public SetupCycleExtendedFragment_ViewBinding(SetupCycleExtendedFragment target, View source) {
    this.target = target;

    target.mBillingCycleViewData = Utils.findRequiredViewAsType(source, R.id.billingcycle_data, "field 'mBillingCycleViewData'", BillingCycleSetupView.class);
    target.mBillingCycleViewVoice = Utils.findRequiredViewAsType(source, R.id.billingcycle_voice, "field 'mBillingCycleViewVoice'", BillingCycleSetupView.class);
    target.mBillingCycleViewSMS = Utils.findRequiredViewAsType(source, R.id.billingcycle_sms, "field 'mBillingCycleViewSMS'", BillingCycleSetupView.class);
    target.mSpinnerCyclePrimary = Utils.findRequiredViewAsType(source, R.id.spinner_cycle_primary, "field 'mSpinnerCyclePrimary'", Spinner.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reading and clearing target before the fields is what makes a repeated unbind fail.
    SetupCycleExtendedFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBillingCycleViewData = null;
    target.mBillingCycleViewVoice = null;
    target.mBillingCycleViewSMS = null;
    target.mSpinnerCyclePrimary = null;
  }
}
