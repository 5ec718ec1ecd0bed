/*
 * Connects a BillingCycleView to the child views inside a given source view, and later undoes that
 * connection. The constructor looks up seven required children by id, casts each one to its
 * declared type and stores it on the target. It then attaches a debounced click listener to the
 * header, which calls the target's onClickSetupWizard. unbind may run only once: it clears the
 * target reference first, so a second call throws IllegalStateException.
 */
package com.tm.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class BillingCycleView_ViewBinding implements Unbinder {
  private BillingCycleView target;

  private View viewHeaderBillingCycle;

  /**
   * If a child is missing from source, the lookup throws rather than leaving a null field. The
   * quoted text names the field in that error message.
   */
  public BillingCycleView_ViewBinding(BillingCycleView target, View source) {
    this.target = target;

    View view;
    target.tvCycleTitle = Utils.findRequiredViewAsType(source,R.id.tv_cycle_title, "field 'tvCycleTitle'", TextView.class);
    target.tvCycleDays = Utils.findRequiredViewAsType(source,R.id.tv_cycle_days, "field 'tvCycleDays'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source,R.id.progress_billing_cycle, "field 'mProgressBar'", ProgressBar.class);
    target.tvDaysLeft= Utils.findRequiredViewAsType(source, R.id.markerview,  "field 'tvDaysLeft'", TextView.class);
    target.mLabelLeft= Utils.findRequiredViewAsType(source, R.id.label_left,  "field 'mLabelLeft'", TextView.class);
    target.mLabelRight= Utils.findRequiredViewAsType(source, R.id.label_right,  "field 'mLabelRight'", TextView.class);
    target.subscriptionName= Utils.findRequiredViewAsType(source, R.id.subscriptionName,  "field 'subscriptionName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.header_billing_cycle, "method 'onClickSetupWizard'");
    // The header is not a field on the target, so it is kept here for unbind to remove its
    // listener.
    viewHeaderBillingCycle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSetupWizard();
      }
    });
  }

  @Override
  public void unbind() {
    BillingCycleView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this before the fields are reset is what makes a repeated unbind fail at once.
    this.target = null;

    target.tvCycleTitle = null;
    target.tvCycleDays = null;
    target.mProgressBar = null;
    target.tvDaysLeft = null;
    target.mLabelLeft = null;
    target.mLabelRight = null;
    target.subscriptionName = null;

    viewHeaderBillingCycle.setOnClickListener(null);
    viewHeaderBillingCycle = null;
  }
}
