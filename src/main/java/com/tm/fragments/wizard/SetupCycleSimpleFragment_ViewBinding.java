/*
 * Finds the billing-cycle view by its id in the given root view and stores it in the fragment's
 * field, then clears that field on unbind. Unbind may run only once, because a second call finds
 * the target already cleared and throws.
 */
package com.tm.fragments.wizard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;
import com.tm.view.BillingCycleSetupView;

public class SetupCycleSimpleFragment_ViewBinding implements Unbinder {
  private SetupCycleSimpleFragment target;

  @UiThread
  public SetupCycleSimpleFragment_ViewBinding(SetupCycleSimpleFragment target, View source) {
    this.target = target;

    target.mBillingCycleView = Utils.findRequiredViewAsType(source, R.id.billingcycle_simple, "field 'mBillingCycleView'", BillingCycleSetupView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SetupCycleSimpleFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBillingCycleView = null;
  }
}
