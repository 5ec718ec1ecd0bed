/*
 * Connects a BillingCycleSetupView to its inflated children. The constructor looks up each
 * required view by id and stores it in the target's fields, then routes clicks on the pick-date
 * view to showDatePickerDialog. unbind reverses this by clearing every field and the click
 * listener. A second call to unbind throws an exception.
 */
package com.tm.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evnedex.tmplus.R;

public class BillingCycleSetupView_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, which is how a repeated unbind is detected.
   */
  private BillingCycleSetupView target;

  /**
   * Kept so that unbind can detach the click listener it installed.
   */
  private View pickDateView;

  @UiThread
  public BillingCycleSetupView_ViewBinding(final BillingCycleSetupView target, View view) {
    this.target = target;

    View view2;
    // The string names the field in ButterKnife's error message when a required view is missing or
    // has the wrong type.
    target.mSpinnerBillingPeriod = Utils.findRequiredViewAsType(view, R.id.spinner_billing_period, "field 'mSpinnerBillingPeriod'", Spinner.class);
    target.mSpinnerNumOfDays = Utils.findRequiredViewAsType(view, R.id.spinner_num_of_days, "field 'mSpinnerNumOfDays'", Spinner.class);
    target.mSpinnerStartDayMonthly = Utils.findRequiredViewAsType(view, R.id.spinner_start_day_monthly, "field 'mSpinnerStartDayMonthly'", Spinner.class);
    target.mSpinnerStartDayWeek = Utils.findRequiredViewAsType(view, R.id.spinner_start_day_week, "field 'mSpinnerStartDayWeek'", Spinner.class);
    target.mWrapperDuration = Utils.findRequiredView(view, R.id.num_of_days_wrapper, "field 'mWrapperDuration'");
    target.mWrapperStartDayMonthly = Utils.findRequiredView(view, R.id.start_day_monthly_wrapper, "field 'mWrapperStartDayMonthly'");
    target.mWrapperStartDayWeek = Utils.findRequiredView(view, R.id.start_day_week_wrapper, "field 'mWrapperStartDayWeek'");
    target.mWrapperStartDayCustom = Utils.findRequiredView(view, R.id.start_day_other_wrapper, "field 'mWrapperStartDayCustom'");
    target.mTextCustomStartDate = Utils.findRequiredViewAsType(view, R.id.text_startday_custom, "field 'mTextCustomStartDate'", TextView.class);
    view2 = Utils.findRequiredView(view, R.id.pick_date, "method 'showDatePickerDialog'");
    pickDateView = view2;
    // ButterKnife's debouncing listener drops clicks that arrive in quick succession, which stops
    // rapid taps from opening several dialogs.
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showDatePickerDialog();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied into a local and the field is nulled first, so a second unbind fails at
    // the check instead of touching the fields again.
    BillingCycleSetupView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpinnerBillingPeriod = null;
    target.mSpinnerNumOfDays = null;
    target.mSpinnerStartDayMonthly = null;
    target.mSpinnerStartDayWeek = null;
    target.mWrapperDuration = null;
    target.mWrapperStartDayMonthly = null;
    target.mWrapperStartDayWeek = null;
    target.mWrapperStartDayCustom = null;
    target.mTextCustomStartDate = null;

    // Removing the listener stops it from holding a reference to the former target.
    pickDateView.setOnClickListener(null);
    pickDateView = null;
  }
}
